/*
 * Draws one frame from a vertical strip of equal-height frames, placed at a point minus a fixed
 * offset. The clip is set to a single frame box so only that frame shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite{
	private Image image;
	public byte frameCount;
	private byte offsetX,offsetY;
	public short frameWidth,frameHeight;
	public Sprite(String imagePath,int frames,int offsetX,int offsetY){
		init(imagePath,frames,offsetX,offsetY);
		frameWidth=(short)image.getWidth();
		// Frames are stacked vertically, so a 60-pixel-high image with 3 frames gives 20-pixel
		// frames.
		frameHeight=(short)(image.getHeight()/frames);
	}
	private void init(String imagePath,int frames,int offsetX,int offsetY){
		image=GameUtils.loadImage(imagePath);
		this.offsetX=(byte)offsetX;
		this.offsetY=(byte)offsetY;
		frameCount=(byte)frames;
	}
	public final void drawRow(int frameIndex,Graphics g,int x,int y){
		g.setClip(x-offsetX,y-offsetY,frameWidth,frameHeight);
		// Shifting the image up by frameIndex frame heights puts that frame inside the clip;
		// anchor 20 is top-left.
		g.drawImage(image,x-offsetX,y-offsetY-frameIndex*(frameHeight),20);
	}
	public final void drawAnimated(Graphics g,int x,int y){
		g.setClip(x-offsetX,y-offsetY,frameWidth,frameHeight);
		switch(frameCount){
			case 1:
				g.drawImage(image,x-offsetX,y-offsetY,20);
			break;
			default:
				// Each frame lasts two frame ticks.
				g.drawImage(image,x-offsetX,y-offsetY-GameUtils.frameTick/2%(frameCount)*(frameHeight),20);
			break;
		}
	}
}
