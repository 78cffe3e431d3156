/*
 * Runs the menus as a screen state machine on one frame thread. run repaints about every 80 ms,
 * and each draw method reads that frame's key and paints. Screens change only through setScreen,
 * which also resets the cursor, drops held keys and closes the race sound. keyIndex folds number
 * keys and game actions into one index space, so 2 and UP both count as 10. Settings live in
 * GameUtils.recordData, saved under "setting". The game lives in GameUtils.backupData (slot 0 the
 * car or -1, slot 1 money in thousands, slot 5 the ending flag), saved under "backup" by
 * resetRound.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The screens around the race: start-up page, title menu, intro, map, shop, settings, help, pause
 * and ending, with the frame thread, the keys and the two records.
 */
public abstract class BaseGameCanvas extends Canvas implements Runnable{
	public GameMIDlet midlet;
	public byte screenState;
	public Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
	/**
	 * Raw code of the last key pressed, 0 for none; isKeyPressed compares it through keyIndex, so
	 * 5 and FIRE both match index 14.
	 */
	public int pressedKey=0;
	public byte stage=0;
	public boolean loading=false;
	public int loadProgress=0;
	public static boolean raceRunning=false;
	public int leftScore,rightScore;
	public boolean playerCrashed;
	public boolean[] stageCleared=new boolean[3];
	public static int lineOffset=2;
	public String[] lines;
	public boolean dialogEnded;
	public int ruleIndex;
	public Image[] badgeImages=new Image[3];
	public Image footerImage,backgroundImage,bannerImage;
	public Sprite rowSprites,cursorSprite;
	// The three opponents, then the shop; all above the dialog box at y 168.
	public int[][] menuPositions={{36,36},{132,60},{52,104},{124,130}};
	/**
	 * One price per car, in thousands; the shop row index is the car number stored in
	 * backupData[0], e.g. row 2 costs 14.
	 */
	private static final byte[] carPrices={10,12,14,16,20};
	private static Player racePlayer;
	/**
	 * Volatile because stopGame writes it from another thread while run rereads it each frame. A
	 * thread whose reference is replaced leaves its loop, so a second startGame also retires the
	 * first thread.
	 */
	private volatile Thread frameThread;
	private boolean[] heldKeys;
	// The cursor of the menu on screen; the page on help, the frame count on the start-up page.
	private byte menuIndex;
	public BaseGameCanvas(GameMIDlet midlet){
		this.midlet=midlet;
		setFullScreenMode(true);
		GameUtils.recordData=GameUtils.storeRecord(true,null,"setting");
		if(GameUtils.recordData==null)GameUtils.recordData=new byte[]{0,0};
		GameUtils.backupData=GameUtils.storeRecord(true,null,"backup");
		footerImage=GameUtils.loadImage("/footer.png");
		backgroundImage=GameUtils.loadImage("/map.png");
		bannerImage=GameUtils.loadImage("/shop.png");
		rowSprites=new Sprite("/stages.png",3,0,0);
		cursorSprite=new Sprite("/cursor.png",2,8,8);
		setScreen((byte)12);
	}
	public void startGame(){
		frameThread=new Thread(this);
		frameThread.start();
	}
	public void stopGame(){frameThread=null;}
	public void pauseGame(){if(raceRunning)setScreen((byte)9);}
	public void run(){
		while(frameThread==Thread.currentThread()){
			if(++GameUtils.frameTick>=120)GameUtils.frameTick=0;
			repaint();
			serviceRepaints();
			try{Thread.sleep(80);}catch(InterruptedException e){}
		}
	}
	/**
	 * Keys held down belong to the screen that is left: the 5 that resumes a race does not brake.
	 */
	public void setScreen(byte screen){
		screenState=screen;
		menuIndex=0;
		heldKeys=new boolean[19];
		// Any screen change, a pause included, closes the race sound; startRaceSound then has to
		// build a new player.
		releaseResources();
	}
	public static void releaseResources(){
		if(racePlayer!=null)racePlayer.close();
		racePlayer=null;
	}
	/**
	 * Ends a round and saves the game, so that "continue" finds it.
	 */
	public static void resetRound(){
		raceRunning=false;
		GameUtils.storeRecord(false,GameUtils.backupData,"backup");
	}
	public void loadStage(int stage){
		// E.g. stage 1 loads /badge10.png, /badge11.png and /badge12.png; a failed load leaves
		// null in that slot.
		for(int i=0;i<3;i++)badgeImages[i]=GameUtils.loadImage(new StringBuffer("/badge").append(stage).append(i).append(".png").toString());
	}
	public void resetDialog(){
		dialogEnded=false;
		ruleIndex=0;
	}
	/**
	 * Starts the race sound once; it loops until stopRaceSoundAtFinish stops it or a new screen
	 * closes it.
	 */
	public void startRaceSound(){
		if(racePlayer!=null)return;
		try{
			racePlayer=Manager.createPlayer(getClass().getResourceAsStream("/race.mid"),"audio/midi");
			racePlayer.setLoopCount(-1);
			racePlayer.start();
		}catch(Exception e){}
	}
	public void stopRaceSoundAtFinish(){
		// Acts only once both scores are non-zero. stop leaves the player open in racePlayer, so
		// startRaceSound's guard keeps it silent until a screen change closes it.
		if(leftScore!=0&&rightScore!=0&&racePlayer!=null){
			try{racePlayer.stop();}catch(Exception e){}
		}
	}
	/**
	 * Raw codes are matched first, so number keys do not depend on getGameAction; -6 and -7 become
	 * 17 and 18. Any other key falls back to its game action, and a key with neither gives -1.
	 */
	private byte keyIndex(int keyCode){
		switch(keyCode){
			case KEY_NUM0:return 0;
			case KEY_NUM2:return 10;
			case KEY_NUM8:return 11;
			case KEY_NUM4:return 12;
			case KEY_NUM6:return 13;
			case KEY_NUM5:return 14;
			case -6:return 17;
			case -7:return 18;
		}
		switch(getGameAction(keyCode)){
			case UP:return 10;
			case DOWN:return 11;
			case LEFT:return 12;
			case RIGHT:return 13;
			case FIRE:return 14;
		}
		return -1;
	}
	public boolean isKeyPressed(byte index){return pressedKey!=0&&keyIndex(pressedKey)==index;}
	public boolean isKeyHeld(byte index){return heldKeys[index];}
	protected void keyPressed(int keyCode){
		byte index=keyIndex(keyCode);
		// A key with index -1 sets no flag but is still stored as pressedKey, so screens that take
		// any key react to it.
		if(index>=0)heldKeys[index]=true;
		// The dialog of a locked stage has no other way back to the map.
		if(screenState==13&&index==18)setScreen((byte)6);
		else pressedKey=keyCode;
	}
	protected void keyReleased(int keyCode){
		byte index=keyIndex(keyCode);
		if(index>=0)heldKeys[index]=false;
	}
	private void drawLines(Graphics g,String[] textLines){
		g.setColor(0xFFFFFF);
		for(int i=0;i<textLines.length;i++)g.drawString(textLines[i],4,4+16*i,20);
	}
	private void drawItem(Graphics g,String text,int y,boolean chosen){
		GameUtils.drawOutlinedString(g,text,88,y,0,chosen?0xFF0000:0xFFFFFF,17);
	}
	private byte moveCursor(byte count){
		// Adding count-1 steps back without a negative remainder: with 5 rows, up from 0 gives 4,
		// and down from 4 wraps to 0.
		if(isKeyPressed((byte)10))return (byte)((menuIndex+count-1)%count);
		if(isKeyPressed((byte)11))return (byte)((menuIndex+1)%count);
		return menuIndex;
	}
	protected void drawCredits(Graphics g){
		// menuIndex counts frames here: 40 frames of at least 80 ms each leave after about 3
		// seconds, or at once on any key.
		if(pressedKey!=0||++menuIndex>=40)setScreen((byte)5);
		GameUtils.fillScreen(g,0);
		drawLines(g,GameUtils.helpTexts[3]);
	}
	protected void drawTitle(Graphics g){
		// Slot 5 at -1 marks an ending not yet shown; it is set to 1 and saved before the switch,
		// so the ending shows only once.
		if(GameUtils.backupData!=null&&GameUtils.backupData[5]==-1){
			GameUtils.backupData[5]=1;
			resetRound();
			setScreen((byte)15);
			return;
		}
		menuIndex=moveCursor((byte)5);
		if(isKeyPressed((byte)14)||isKeyPressed((byte)17)){
			switch(GameUtils.sequence[menuIndex]){
				case 0:
					GameUtils.backupData=new byte[]{-1,14,0,0,0,0};
					stage=0;
					setScreen((byte)3);
					break;
				case 1:
					if(GameUtils.backupData!=null)setScreen((byte)6);
					break;
				case 2:
					setScreen((byte)8);
					break;
				case 3:
					setScreen((byte)11);
					break;
				case 4:
					stopGame();
					midlet.exitGame();
					return;
			}
		}
		GameUtils.fillScreen(g,0);
		for(int i=0;i<5;i++)drawItem(g,GameUtils.getLabel(GameUtils.sequence[i]),60+24*i,i==menuIndex);
	}
	protected void drawIntro(Graphics g){
		if(pressedKey!=0)setScreen((byte)6);
		GameUtils.fillScreen(g,0);
		drawLines(g,GameUtils.helpTexts[0]);
	}
	protected void drawMap(Graphics g){
		// Left and up step back with +3, so 0 wraps to 3; right and down step forward, with 3
		// wrapping to 0.
		if(isKeyPressed((byte)12)||isKeyPressed((byte)10))stage=(byte)((stage+3)%4);
		if(isKeyPressed((byte)13)||isKeyPressed((byte)11))stage=(byte)((stage+1)%4);
		if(isKeyPressed((byte)18))setScreen((byte)5);
		else if(isKeyPressed((byte)14)){
			// The shop (3), or any opponent while slot 0 is -1, opens the shop screen; without a
			// car it starts with dialog(3,1) instead of the welcome line.
			if(stage==3||GameUtils.backupData[0]<0){
				setScreen((byte)7);
				lines=GameUtils.splitText(stage==3?GameUtils.getDialog(4,0):GameUtils.getDialog(3,1),10);
			}else{
				loadStage(stage);
				resetDialog();
				lineOffset=2;
				lines=GameUtils.splitText(GameUtils.getDialog(stage,0),10);
				setScreen((byte)13);
			}
		}
		g.drawImage(backgroundImage,0,0,20);
		g.drawImage(bannerImage,menuPositions[3][0]-4,menuPositions[3][1]+10,20);
		for(int i=0;i<rowSprites.frameCount;i++)rowSprites.drawRow(i,g,menuPositions[i][0],menuPositions[i][1]+10);
		cursorSprite.drawAnimated(g,menuPositions[stage][0],menuPositions[stage][1]);
	}
	/**
	 * The car shop: prices in thousands, like the money in backupData[1].
	 */
	protected void drawShop(Graphics g){
		menuIndex=moveCursor((byte)5);
		if(isKeyPressed((byte)0)||isKeyPressed((byte)18))setScreen((byte)6);
		else if(isKeyPressed((byte)14)){
			// With 14 and car 0 at 10, 4 is left, and resetRound saves the purchase at once. A
			// refusal changes nothing. Buying the car already owned charges again.
			if(GameUtils.backupData[1]>=carPrices[menuIndex]){
				GameUtils.backupData[1]-=carPrices[menuIndex];
				GameUtils.backupData[0]=menuIndex;
				resetRound();
				lines=GameUtils.splitText(GameUtils.getDialog(4,1),10);
			}else lines=GameUtils.splitText(GameUtils.getDialog(4,2),10);
		}
		GameUtils.fillScreen(g,0);
		drawItem(g,new StringBuffer("现金").append(GameUtils.backupData[1]).append("000").toString(),2,false);
		for(int i=0;i<5;i++){
			drawItem(g,new StringBuffer("赛车").append(i+1).append("  ").append(carPrices[i]).append("000").append(i==GameUtils.backupData[0]?" √":"").toString(),22+18*i,i==menuIndex);
		}
		for(int i=0;i<lines.length;i++)drawItem(g,lines[i],120+16*i,false);
	}
	protected void drawOptions(Graphics g){
		menuIndex=moveCursor((byte)2);
		// Left, right and 5 all change the current row. Difficulty cycles 0 to 2: left adds 2, one
		// step back mod 3, so 0 goes to 2; right and 5 add 1.
		if(isKeyPressed((byte)12)||isKeyPressed((byte)13)||isKeyPressed((byte)14)){
			if(menuIndex==0)GameUtils.recordData[0]^=1;
			else GameUtils.recordData[1]=(byte)((GameUtils.recordData[1]+(isKeyPressed((byte)12)?2:1))%3);
		}
		if(isKeyPressed((byte)18)){
			GameUtils.storeRecord(false,GameUtils.recordData,"setting");
			setScreen((byte)5);
		}
		GameUtils.fillScreen(g,0);
		drawItem(g,new StringBuffer(GameUtils.getLabel(17)).append(' ').append(GameUtils.getLabel(25+GameUtils.recordData[0])).toString(),72,menuIndex==0);
		drawItem(g,new StringBuffer(GameUtils.getLabel(27)).append(' ').append(GameUtils.getLabel(28+GameUtils.recordData[1])).toString(),104,menuIndex==1);
	}
	protected void drawHelp(Graphics g){
		if(isKeyPressed((byte)12))menuIndex=(byte)((menuIndex+3)%4);
		if(isKeyPressed((byte)13))menuIndex=(byte)((menuIndex+1)%4);
		if(isKeyPressed((byte)18))setScreen((byte)5);
		GameUtils.fillScreen(g,0);
		drawLines(g,GameUtils.helpTexts[menuIndex]);
	}
	protected void drawPause(Graphics g){
		menuIndex=moveCursor((byte)2);
		if(isKeyPressed((byte)14)||isKeyPressed((byte)17)){
			if(menuIndex==0)setScreen((byte)4);
			else{
				resetRound();
				setScreen((byte)5);
			}
		}
		GameUtils.fillScreen(g,0);
		drawItem(g,GameUtils.getLabel(1),80,menuIndex==0);
		drawItem(g,GameUtils.getLabel(20),104,menuIndex==1);
	}
	protected void drawEnd(Graphics g){
		// Any key returns to the title; drawTitle already set slot 5 to 1 and saved it, so the
		// ending does not come back.
		if(pressedKey!=0)setScreen((byte)5);
		GameUtils.fillScreen(g,0);
		drawItem(g,"恭喜你成为车神！",80,true);
		drawItem(g,GameUtils.getLabel(11),188,false);
	}
}
