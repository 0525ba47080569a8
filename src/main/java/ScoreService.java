import javax.microedition.rms.RecordStore;

/**
 * Holds the score table state of the session and the best score played on this phone, which is
 * kept in a record store so that it survives a restart.
 */
public class ScoreService {
    // Rows of the leaderboard, drawn at 57 + i * 15
    public int count = 5;

    // [0] status and message, [1] own best and rank, then the rows; all unset draw as "Player 0"
    public String[][] emptyTable = new String[count + 2][2];

    public String gid;
    public String uid;

    // Unset until the login form sets it
    public String username;

    // A finished tournament's score that the server has not received yet
    public int pendingScore;

    // [1] is the best score played on this phone, negative while there is none
    public int[] localScores = {0, -1};

    public ScoreService(String gid, String uid) {
        this.gid = gid;
        this.uid = uid;

        // A missing or unreadable record store leaves the best unset.
        try {
            RecordStore rs = RecordStore.openRecordStore("scores", true);
            if (rs.getNumRecords() > 0) {
                localScores[1] = Integer.parseInt(new String(rs.getRecord(1)));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Raises the local best when the score is higher and saves it. The table is not read.
     */
    public void submit(int score, String[][] table) {
        if (score <= localScores[1]) {
            return;
        }
        localScores[1] = score;
        try {
            RecordStore rs = RecordStore.openRecordStore("scores", true);
            byte[] data = String.valueOf(score).getBytes();
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
