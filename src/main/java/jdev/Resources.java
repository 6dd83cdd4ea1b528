package jdev;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything read at start: the tables, frames, boxes, sprite groups and the map, all from the
 * plain text resource /game.txt, and the sprite sheet /sheet.png.
 */
public class Resources {
	String[][] unitTable;
	String[][] itemTable;
	String[][] skillTable;
	String[][] spawnTable;
	/**
	 * Sprite group, sequence, frame ids.
	 */
	short[][][] animations;
	/**
	 * Per group: bits 4..9 action type, 16..23 and 24..31 the foot box.
	 */
	int[] spriteFlags;
	Vector digits=new Vector();
	Vector critDigits=new Vector();
	int[] options=new int[1];
	short[][] spriteGroups=new short[3][];
	/**
	 * Per frame: sheet x, y, width, height, draw offset x, y.
	 */
	short[][] frameRects;
	int[] frameData;
	int[] boxes;
	short[] mapSize=new short[2];
	/**
	 * Map units as {type, template, group, tile x, tile y, level, script}. Type 0 is a wall marker.
	 */
	Vector placements=new Vector();
	int[][] scripts;
	String[][] scriptParams;
	Image sheet;
	
	public Resources() throws IOException{
		InputStream in=getClass().getResourceAsStream("/game.txt");
		StringBuffer text=new StringBuffer();
		byte[] chunk=new byte[1024];
		int n;
		while((n=in.read(chunk))>0) text.append(new String(chunk, 0, n, "UTF-8"));
		in.close();
		parse(text.toString());
		sheet=Image.createImage(getClass().getResourceAsStream("/sheet.png"));
	}
	
	/**
	 * One entry a line: the first word names it. Table rows are comma-separated after the name,
	 * everything else is space-separated numbers.
	 */
	private void parse(String text){
		Vector unit=new Vector(), item=new Vector(), skill=new Vector(), spawn=new Vector();
		Vector frames=new Vector(), boxList=new Vector(), groups=new Vector(), flagList=new Vector();
		Vector scriptList=new Vector(), paramList=new Vector();
		String[] lines=Utils.split(text, '\n');
		for(int l=0;l<lines.length;l++){
			String line=lines[l].trim();
			// Blank lines and lines starting with # are skipped.
			if(line.length()==0 || line.charAt(0)=='#') continue;
			int space=line.indexOf(' ');
			// The key is the text before the first space.
			String key=line.substring(0, space);
			String rest=line.substring(space+1).trim();
			if(key.equals("unit")) unit.addElement(Utils.split(rest, ','));
			else if(key.equals("item")) item.addElement(Utils.split(rest, ','));
			else if(key.equals("skill")) skill.addElement(Utils.split(rest, ','));
			else if(key.equals("spawn")) spawn.addElement(Utils.split(rest, ','));
			else if(key.equals("say")) {
				// say <script> <text>: the script's next line.
				space=rest.indexOf(' ');
				// Lines are added in file order, so SAY with value n shows that script's n-th say
				// line, counting from 0.
				int index=Integer.parseInt(rest.substring(0, space));
				while(paramList.size()<=index) paramList.addElement(new Vector());
				((Vector) paramList.elementAt(index)).addElement(rest.substring(space+1));
				continue;
			}else{
				String[] words=Utils.split(rest, ' ');
				if(key.equals("seq")){
					// seq <first> <count> <frames>: N+ adds the run index mod 4 (the facing), N*
					// the run index, xM repeats the frame M times.
					short[][] group=(short[][]) groups.lastElement();
					int first=Integer.parseInt(words[0]);
					int count=Integer.parseInt(words[1]);
					for(int k=0;k<count;k++){
						Vector ids=new Vector();
						for(int w=2;w<words.length;w++){
							String[] token=Utils.split(words[w], 'x');
							String id=token[0];
							int frame;
							// Run index k=5 turns "10+" into 11 and "10*" into 15. "10*x2" gives
							// 15 twice.
							if(id.endsWith("+")) frame=Integer.parseInt(id.substring(0, id.length()-1))+k%4;
							else if(id.endsWith("*")) frame=Integer.parseInt(id.substring(0, id.length()-1))+k;
							else frame=Integer.parseInt(id);
							int repeat=token.length>1 ? Integer.parseInt(token[1]) : 1;
							for(int r=0;r<repeat;r++) ids.addElement(new Short((short) frame));
						}
						group[first+k]=new short[ids.size()];
						for(int i=0;i<ids.size();i++) group[first+k][i]=((Short) ids.elementAt(i)).shortValue();
					}
					continue;
				}
				int[] values=new int[words.length];
				for(int i=0;i<words.length;i++) values[i]=Integer.parseInt(words[i]);
				if(key.equals("frame")){
					// frame sx sy w h ox oy speed hitBox bodyBox
					frames.addElement(values);
				}else if(key.equals("box")){
					// Each edge is stored plus 128 in one byte, so -8 becomes 120. Edges must lie
					// within -128..127.
					boxList.addElement(new Integer(((values[0]+128)<<24)|((values[1]+128)<<16)|((values[2]+128)<<8)|(values[3]+128)));
				}else if(key.equals("group")){
					// group <type> <foot width> <foot height> <sequences> [group to copy]
					flagList.addElement(new Integer((values[0]<<4)|(values[1]<<16)|(values[2]<<24)));
					// A copied group shares its arrays, so later seq lines change both groups.
					groups.addElement(values.length>4 ? groups.elementAt(values[4]) : new short[values[3]][]);
				}else if(key.equals("flashes")){
					spriteGroups[0]=toShorts(values);
				}else if(key.equals("effects")){
					spriteGroups[1]=toShorts(values);
				}else if(key.equals("digits")){
					short[][] group=(short[][]) groups.elementAt(values[0]);
					for(int i=0;i<10;i++) digits.addElement(group[i]);
					group=(short[][]) groups.elementAt(values[1]);
					for(int i=0;i<10;i++) critDigits.addElement(group[i]);
				}else if(key.equals("option")){
					options=values;
				}else if(key.equals("map")){
					mapSize[0]=(short) values[0];
					mapSize[1]=(short) values[1];
				}else if(key.equals("place")){
					placements.addElement(values);
				}else if(key.equals("wall")){
					// Values pair up as tile x, y, and an odd last value is ignored. Group -1
					// makes a frameless marker.
					for(int i=0;i+1<values.length;i+=2) placements.addElement(new int[]{0, 0, -1, values[i], values[i+1], 0, 0});
				}else if(key.equals("script")){
					while(scriptList.size()<=values[0]) scriptList.addElement(new int[0]);
					int[] script=new int[values.length-1];
					System.arraycopy(values, 1, script, 0, script.length);
					scriptList.setElementAt(script, values[0]);
				}
			}
		}
		unitTable=toTable(unit);
		itemTable=toTable(item);
		skillTable=toTable(skill);
		spawnTable=toTable(spawn);
		frameRects=new short[frames.size()][6];
		frameData=new int[frames.size()];
		for(int i=0;i<frames.size();i++){
			int[] f=(int[]) frames.elementAt(i);
			for(int j=0;j<6;j++) frameRects[i][j]=(short) f[j];
			// Speed 2, hit box 3 and body box 1 pack to 0x08006001.
			frameData[i]=(f[6]<<26)|(f[7]<<13)|f[8];
		}
		// Slot 0 stays 0 and box lines are numbered from 1, so id 0 means no box.
		boxes=new int[boxList.size()+1];
		for(int i=0;i<boxList.size();i++) boxes[i+1]=((Integer) boxList.elementAt(i)).intValue();
		animations=new short[groups.size()][][];
		spriteFlags=new int[groups.size()];
		for(int i=0;i<groups.size();i++){
			animations[i]=(short[][]) groups.elementAt(i);
			spriteFlags[i]=((Integer) flagList.elementAt(i)).intValue();
		}
		// Scripts and say lines are matched by index. Either may be missing and then comes out
		// empty.
		int count=Math.max(scriptList.size(), paramList.size());
		scripts=new int[count][];
		scriptParams=new String[count][];
		for(int i=0;i<count;i++){
			scripts[i]=i<scriptList.size() ? (int[]) scriptList.elementAt(i) : new int[0];
			Vector lines2=i<paramList.size() ? (Vector) paramList.elementAt(i) : new Vector();
			scriptParams[i]=new String[lines2.size()];
			lines2.copyInto(scriptParams[i]);
		}
	}
	
	private static String[][] toTable(Vector rows){
		String[][] table=new String[rows.size()][];
		rows.copyInto(table);
		return table;
	}
	
	private static short[] toShorts(int[] values){
		short[] result=new short[values.length];
		for(int i=0;i<values.length;i++) result[i]=(short) values[i];
		return result;
	}
	
	/**
	 * Bits 26..29 speed scale, 13..25 hit box id, 0..12 body box id; -1 for no such frame.
	 */
	int getFrameData(int frame){
		if(frame<0 || frame>=frameData.length) return -1;
		return frameData[frame];
	}
	
	/**
	 * Four edges, each a byte biased by 128, packed high to low. 0 means no box.
	 */
	int getBox(int id){
		if(id<=0 || id>=boxes.length) return 0;
		return boxes[id];
	}
	
	/**
	 * The frame's screen rect when drawn at (x, y), into out as {left, top, right, bottom}.
	 */
	void getFrameBounds(int x, int y, int frame, short[] out, int unused){
		short[] rect=frameRects[frame];
		out[0]=(short) (x+rect[4]);
		out[1]=(short) (y+rect[5]);
		out[2]=(short) (out[0]+rect[2]);
		out[3]=(short) (out[1]+rect[3]);
	}
	
	/**
	 * Draws frame index of the sequence at (x, y). An index past the end wraps.
	 */
	void drawFrame(Graphics g, short[] sequence, int x, int y, int index, int unused, short[] clip, int mode, int flags){
		if(sequence==null || sequence.length==0) return;
		if(index<0) index=0;
		// The index wraps, so index 7 of a 3-frame sequence draws frame 1.
		short[] rect=frameRects[sequence[index%sequence.length]];
		// Clip holds edges, while setClip takes width and height.
		if(clip!=null) g.setClip(clip[0], clip[1], clip[2]-clip[0], clip[3]-clip[1]);
		g.drawRegion(sheet, rect[0], rect[1], rect[2], rect[3], mode, x+rect[4], y+rect[5], flags);
	}
	
	/**
	 * Draws text digit by digit from the set's sequences, centred on x, rising with index.
	 */
	void drawNumber(Graphics g, Vector set, int x, int y, int index, String text, short[] clip){
		int width=6;
		// Each digit gets 6 pixels, and three digits start at x-9. The +3 centres each digit in
		// its cell.
		x-=text.length()*width/2;
		for(int i=0;i<text.length();i++){
			int digit=text.charAt(i)-'0';
			// A non-digit draws nothing but keeps its cell.
			if(digit<0 || digit>9) continue;
			// The number rises one pixel per index step.
			drawFrame(g, (short[]) set.elementAt(digit), x+i*width+3, y-index, index, -1, clip, Utils.drawMode, Utils.drawFlags);
		}
	}
}
