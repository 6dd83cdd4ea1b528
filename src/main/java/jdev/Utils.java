package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shared helpers: rect tests, table lookups, string splitting and array streaming, all within
 * CLDC 1.1.
 */
public class Utils {
	/**
	 * Transform and anchor handed to drawRegion for every frame.
	 */
	static int drawMode=0;
	static int drawFlags=Graphics.TOP|Graphics.LEFT;
	
	/**
	 * Rects are {left, top, right, bottom}. Touching edges do not count.
	 */
	static boolean intersects(short[] a, short[] b){
		// Strict comparisons, so rects that only share an edge do not intersect: {0,0,10,10} and
		// {10,0,20,10} give false.
		return a[0]<b[2] && b[0]<a[2] && a[1]<b[3] && b[1]<a[3];
	}
	
	/**
	 * Returns the cell as an int, or puts its text into out[0] when out is given. A row or column
	 * outside the table, or an empty cell, gives def.
	 */
	static int lookup(String[][] table, int row, int col, int def, String[] out, boolean flag){
		// A row or column out of range never throws. It only returns def.
		if(table==null || row<0 || row>=table.length || col<0 || col>=table[row].length) return def;
		String cell=table[row][col];
		// With out given, the cell is stored even when it is empty, and def is always returned.
		if(out!=null){
			out[0]=cell;
			return def;
		}
		if(cell.length()==0) return def;
		// Text that is not a number throws NumberFormatException here.
		return Integer.parseInt(cell);
	}
	
	/**
	 * Empty pieces are kept: "a,,b" gives three parts, "a," ends with an empty part, and "" gives
	 * one empty part.
	 */
	static String[] split(String text, char sep){
		Vector parts=new Vector();
		int start=0;
		int end;
		while((end=text.indexOf(sep, start))>=0){
			parts.addElement(text.substring(start, end));
			start=end+1;
		}
		parts.addElement(text.substring(start));
		String[] result=new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
	
	/**
	 * Type 1 is int[] and type 2 short[]. A length of -1 stands for null.
	 */
	static Object readArray(DataInputStream in, int unused, int type) throws IOException{
		int length=in.readInt();
		// Any negative length reads as null, not only the -1 that writeArray writes.
		if(length<0) return null;
		if(type==1){
			int[] array=new int[length];
			for(int i=0;i<length;i++) array[i]=in.readInt();
			return array;
		}
		// Every type other than 1 is read as short[].
		short[] array=new short[length];
		for(int i=0;i<length;i++) array[i]=in.readShort();
		return array;
	}
	
	static void writeArray(DataOutputStream out, Object array, int type) throws IOException{
		if(array==null){
			out.writeInt(-1);
		}else if(type==1){
			int[] values=(int[]) array;
			out.writeInt(values.length);
			for(int i=0;i<values.length;i++) out.writeInt(values[i]);
		}else{
			short[] values=(short[]) array;
			out.writeInt(values.length);
			for(int i=0;i<values.length;i++) out.writeShort(values[i]);
		}
	}
}
