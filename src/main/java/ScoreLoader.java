import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Talks to the score server over HTTP. The server's address is the score-url app property. A
 * request is a GET with query parameters; the answer is plain text, one table cell a line, filled
 * in row by row: "true" or "false", the message, then own best, own rank, then name and score of
 * each row.
 */
public class ScoreLoader {
    public MainMidlet midlet;

    public ScoreLoader(MainMidlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Sends the user and the score (when above 0) and returns the table: [0] status and message,
     * [1] own best and rank, [2] to [count + 1] name and score. A failed connection throws.
     */
    public String[][] fetch(int score, int count) throws Exception {
        ScoreService ss = midlet.session.scoreService;
        String query = "scores?gid=" + encode(ss.gid) + "&uid=" + encode(ss.uid) + "&user=" + encode(ss.username)
                + "&n=" + count;
        if (score > 0) {
            query += "&score=" + score;
        }
        return load(query, count + 2);
    }

    /**
     * Sends an invite and returns [0] status and message. A failed connection throws.
     */
    public String[][] sendInvite(String phone, String message) throws Exception {
        ScoreService ss = midlet.session.scoreService;
        return load("invite?gid=" + encode(ss.gid) + "&uid=" + encode(ss.uid) + "&phone=" + encode(phone)
                + "&msg=" + encode(message), 1);
    }

    private String[][] load(String query, int rows) throws Exception {
        HttpConnection c = (HttpConnection) Connector.open(midlet.getAppProperty("score-url") + query);
        try {
            InputStream in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");

            // Cells the answer leaves out stay null
            String[][] table = new String[rows][2];
            int pos = 0;
            for (int i = 0; i < rows * 2 && pos < text.length(); i++) {
                int end = text.indexOf('\n', pos);
                if (end < 0) {
                    end = text.length();
                }
                table[i / 2][i % 2] = text.substring(pos, end);
                pos = end + 1;
            }
            return table;
        } finally {
            c.close();
        }
    }

    // Percent-encodes a query value as UTF-8; null is sent as empty.
    private static String encode(String s) throws Exception {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        byte[] bytes = s.getBytes("UTF-8");
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')) {
                sb.append((char) b);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }
}
