/*
 * Static helpers and tables shared by the game's screens. Text comes from fixed arrays and from
 * help resources read at class load. Images load with failures reported as null, and random values
 * fall in an inclusive range. Save data is kept as a single record in a named record store.
 * Drawing helpers assume a fixed 176 by 208 screen.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtils{
	public static byte[] recordData,backupData;
	public static byte frameTick,raceResult=0;
	public static final byte[] sequence={0,1,2,3,4};
	private static String[] labels={"新游戏","继续游戏","游戏设置","帮助说明","退出","","","","","","","按任意键确定","","","","","","声音","请稍候...","确定","返回","请输入姓名：","选择","后退","","开","关","难度","简单","中等","骨灰"};
	private static Random random=new Random();
	public final static String getLabel(int labelIndex){return labels[labelIndex];}
	public final static Image loadImage(String imagePath){
		Image image=null;
		try{
			image=Image.createImage(imagePath);
		}catch(Exception e){
			System.out.println(new StringBuffer("Image :\"").append(imagePath).append("\" load fail.").toString());
		}
		return image;
	}
	/**
	 * Shifting left then unsigned right clears the sign bit, so the value is never negative; for
	 * example -5 becomes 2147483643.
	 */
	private static int nextRandom(){return random.nextInt()<<1>>>1;}
	public static int randomRange(int min,int max){
		// The range is inclusive at both ends: randomRange(2,5) takes a value mod 4, giving 0 to
		// 3, then adds 2 to give 2 to 5.
		return nextRandom()%(max-min+1)+min;
	}
	/**
	 * Reading returns record 1, or null if the store is empty or fails; writing always returns
	 * null.
	 */
	public final static byte[] storeRecord(boolean isRead,byte[] data,String recordStoreName){
		byte[] returnData=null;
		if((data==null)&&(!isRead))return null;
		// Writing deletes the whole store first, so the write normally goes through the
		// empty-store branch and becomes record 1.
		if(!isRead){
			try{
				RecordStore.deleteRecordStore(recordStoreName);
			}catch(Exception e1){}
		}
		RecordStore recordStore=null;
		try{
			recordStore=RecordStore.openRecordStore(recordStoreName,true);
			if(recordStore.getNumRecords()==0){
				if(!isRead){
					recordStore.addRecord(data,0,data.length);
				}
			}else if(isRead){
				returnData=recordStore.getRecord(1);
			}else{
				recordStore.setRecord(1,data,0,data.length);
			}
		}catch(Exception e){}
		finally{try{recordStore.closeRecordStore();}catch(Exception e){}}
		return returnData;
	}
	public static void fillScreen(Graphics g,int color){
		g.setColor(color);
		// The area is fixed at 176 by 208, whatever the canvas size is.
		g.fillRect(0,0,176,208);
	}
	public static void fillRect(Graphics g,int x,int y,int width,int height,int color){
		g.setColor(color);
		g.fillRect(x,y,width,height);
	}
	public static void drawOutlinedString(Graphics g,String string,int x,int y,int outlineColor,int innerColor,int anchor){
		// Drawing the text one pixel left, right, up and down in the outline colour, then centred
		// in the inner colour, gives it a one-pixel border.
		g.setColor(outlineColor);
		g.drawString(string,x-1,y,anchor);
		g.drawString(string,x+1,y,anchor);
		g.drawString(string,x,y-1,anchor);
		g.drawString(string,x,y+1,anchor);
		g.setColor(innerColor);
		g.drawString(string,x,y,anchor);
	}
	/**
	 * Loaded once at class initialisation, one line array per help page.
	 */
	public static String[][] helpTexts={loadTextLines("/help0.txt"),loadTextLines("/help1.txt"),loadTextLines("/help2.txt"),loadTextLines("/help3.txt")};
	private static String[] loadTextLines(String resourcePath){
		// Room for at most 30 lines of 40 chars each.
		char[][] textLines=new char[30][40];
		int charCount=0,lineCount=0;
		int[] lineLengths=new int[30];
		DataInputStream dataStream = new DataInputStream(new Object().getClass().getResourceAsStream(resourcePath));
		// The first two-byte char is discarded before lines are read.
		try{dataStream.readChar();}catch(IOException e){}
		String[] resultLines;
		char readChar;
		while(true){
			try{
				readChar=dataStream.readChar();
				// Each '\r' closes a line, and the char after it is skipped.
				if(readChar=='\r'){
					lineLengths[lineCount]=charCount;
					lineCount++;
					charCount=0;
					dataStream.readChar();
					continue;
				}
				textLines[lineCount][charCount++]=readChar;
			}catch(Exception e){
				resultLines=new String[lineCount];
				for(int i=0;i<lineCount;i++) resultLines[i]=String.valueOf(textLines[i],0,lineLengths[i]);
				break;
			}
		}
		try{dataStream.close();}catch(IOException e){}
		return resultLines;
	}
	public static final byte[][] rules={{1,0,9},{2,0,9},{3,0,9}};
	public static String[][] dialogTexts={
		{"你这毛头小子，从哪买来的赛车。看来你想和本姑娘比试一下啊，敢不敢？",
		"好啊，如果你赢到五千，我不但输给你钱，还可以让你看看本姑娘另外的一面，但是你如果输了，我只要你赔偿一半！怎么样，每次赌注两千，够优惠吧，敢不敢来比试。",
		"对不起了，你输了一千元，钱我拿走，你给我滚回去吧",
		"还不错，赢了我两千元，继续努力，到赢到五千本姑娘的外衣也输给你！",
		"好，赢了我两千元，外衣送你。我们再来，到八千元，我把人都输给你！",
		"不要看了。好害羞！我姐姐比我车技好。人也更漂亮，你去找她吧。如果需要训练，再来找我。我还会和你赌钱"},
		{"听说你赢了我妹妹，好啊，看你的样子不像那么厉害啊。好，今天就陪你玩一下！",
		"不过每次堵住加倍。到一万元外衣输你，到一万两千元你想想会怎样，呵呵。",
		"对不起了，你输了两千元，钱我拿走，可惜我妹妹那么不小心，被你占了便宜。",
		"还不错，赢了我四千元，继续努力，到赢到一万元本姑娘的外衣也输给你！",
		"好，赢了我四千元，外衣送你。我们再来，到一万两千元，我们姐妹都是你的人！",
		"行了。输个你这个帅哥也不后悔，你看我是不是比妹妹漂亮呢！不过我有个朋友，她虽然长的温柔，车技可是不错。你肯定赢不了她的，去找她吧！"},
		{"听说你赢了那对姐妹，好啊， 不错哦。不过我的车和人，都比他们强的多。你根本不可能赢了我的。建议你先和她们赌些钱，去买辆好点的车。否则你会输的很惨！",
		"什么时候你能赢到两万块，那你就输车神了。还有。。。嘻嘻，到时候你就知道了",
		"对不起了，你输了两千元，钱我拿走。就你这样子，怎么赢那对姐妹，哎，真为那两个女孩子惋惜啊！",
		"还不错，赢了我四千元，继续努力，到赢到一万五千元本姑娘的外衣也输给你！",
		"好，赢了我四千元，外衣送你。我们再来，到20000元，我就是你的司机兼秘书了",
		"哦，你的样子好帅，我无法在比赛中集中精力了，我认输。车神，希望你能好好对待你的女仆们"},
		{"您还没有能力挑战这个关卡",
		"请先在商店购车。"},
		{"欢迎光临，选择要买的车按5键确认，按0键离开",
		"感谢您的惠顾！按0键离开商店",
		"对不起，您的现金不足，不能购买这辆车。按0键离开"},
		{"你还没有滚回去啊好啊。还是老规矩，放马过来吧"}
	};
	/**
	 * Indexed first by dialog group, then by line within that group.
	 */
	public final static String getDialog(int dialogIndex,int lineIndex){
		return dialogTexts[dialogIndex][lineIndex];
	}
	/**
	 * Cuts text into chunks of lineCharacterCount chars with a shorter last chunk; 10 chars with
	 * width 4 gives chunks of 4, 4 and 2, and empty text gives one empty string.
	 */
	public static String[] splitText(String text,int lineCharacterCount){
		int cursor1=0;
		int cursor2=lineCharacterCount;
		Vector lines=new Vector();
		while(cursor2<text.length()&&cursor2!=-1){
			lines.addElement(text.substring(cursor1,cursor2));
			cursor1=cursor2;
			cursor2+=lineCharacterCount;
		}
		// The remainder is always added, so a length that is an exact multiple still ends with a
		// full-width last chunk.
		lines.addElement(text.substring(cursor1));
		String[] strings=new String[lines.size()];
		for(int i=0;i<lines.size();i++)strings[i]=(String)lines.elementAt(i);
		return strings;
	}
}
