/*
 * Shows a startup logo and progress bar while a worker thread prepares the game. run sleeps, loads
 * two more logo images and repaints, then creates the session canvas on the midlet and moves it to
 * its first screen; paint shows the single logo first and the two images afterwards.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends  FullCanvas implements Runnable {
    public boolean firstFrame = true;
    public MainMidlet midlet;

    public Image logoImage;
	public Image logoImage1;
	public Image logoImage2;
	public Thread worker;

	public SplashCanvas(MainMidlet par) {
        midlet = par; 
        try {            
            logoImage = Image.createImage("/CompanyLogo.png");
        } catch(Exception e) {
			System.out.println("logo image not found\n" + e);
        }
    }

    public void paint(Graphics g) {
        g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (firstFrame) {
			if (logoImage != null)
				g.drawImage(logoImage, getWidth() / 2, getHeight() / 2 + logoImage.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
			firstFrame = false;
		} else {
			if (logoImage1 != null) g.drawImage(logoImage1, getWidth() / 2, getHeight() / 2 - 18, Graphics.HCENTER | Graphics.BOTTOM);
			if (logoImage2 != null) g.drawImage(logoImage2, getWidth() / 2, getHeight() / 2 + 2, Graphics.HCENTER | Graphics.TOP);
		}
		g.setColor(0x000000);
		g.fillRect(36,  getHeight() - 17, 104, 9);
		g.setColor(0xffffff);
		g.fillRect(37,  getHeight() - 16, 102, 7);
		g.setColor(0x9b9b9b);
		// The gray fill starts at x 38 inside the white interior spanning 37 to 138, so at the cap
		// of 100 it ends at x 137.
		g.fillRect(38,  getHeight() - 15, progress, 5);
    }

	public void run() {
		try {
			Thread.currentThread().sleep(1000);
			logoImage1 = Image.createImage("/CompanyLogo1.png");
			logoImage2 = Image.createImage("/CompanyLogo2.png");
			
			repaint();
			serviceRepaints();
			Thread.currentThread().sleep(1000);	
			repaint();
			serviceRepaints();
		} catch (Exception e1) {
		}
		// Reached after any exception in the block above, so a missing image still leads to the
		// session being created.
		midlet.session= new BattleCanvas(midlet);
		midlet.session.changeScreen(11);
        System.gc();
	}

	public int progress = 0;
	public void advanceProgress() {
		// Steps of 10 from 0 reach 100 after ten calls; later calls only repaint.
		if (progress < 100) progress += 10;
		repaint();
		serviceRepaints();
	}
};
