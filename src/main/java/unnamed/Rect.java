package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rectangle with mutable union, plus static string and image helpers.
 */
public class Rect {

	public Rect() {}

	/**
	 * Characters outside the range space to 'þ' become '?'; the output length always equals the
	 * input length.
	 */
	public static String sanitizeAscii(String s) {
		String business = "";
		char[] city = new char[s.length()];
		s.getChars(0, s.length(), city, 0);
		for (int index = 0; index < city.length; ++index) {
			if (city[index] >= ' ' && city[index] <= 'þ') {
				business = new StringBuffer().append(business).append(city[index]).toString();
				continue;
			}
			business = new StringBuffer().append(business).append("?").toString();
			continue;
		}
		return business;
	}

	/**
	 * Returns null for null input. Adjacent delimiters yield empty tokens, and a trailing
	 * delimiter yields a final empty token.
	 */
	public static String[] splitByChar(String source, char delimiter) {
	    if (source == null) return null;
	    int delimiterPos = source.indexOf(delimiter);
	    if (delimiterPos == -1) return new String[]{source};
	    int lastPos = 0;
	    Vector v = new Vector();
	    do {
	        String token = source.substring(lastPos, delimiterPos);
	       
	        v.addElement(token);
	        lastPos = delimiterPos + 1;
	        delimiterPos = source.indexOf(delimiter, lastPos);
	    } while (delimiterPos != -1);
	    String token = source.substring(lastPos);
	    v.addElement(token);
	    String[] parsedSources = new String[v.size()];
	    v.copyInto(parsedSources);
	    return parsedSources;
	}
	
	/**
	 * Always returns at least one element; an empty splitter loops forever because indexOf finds
	 * it at 0 each time.
	 */
	public static String[] splitByString(String source, String splitter) {
	    Vector refImage = new Vector();
	    int front;
	    for (front = source.indexOf(splitter); front >= 0; front = source.indexOf(splitter)) {
	        refImage.addElement(source.substring(0, front));
	        source = source.substring(front + splitter.length());
	    }
	    refImage.addElement(source);
	    String fromImage[] = new String[refImage.size()];
	    if (refImage.size() > 0) {
	        for (int i = 0; i < refImage.size(); i++) {
	            fromImage[i] = (String) refImage.elementAt(i);
	        }
	    }
	    return fromImage;
	}
	
	/**
	 * Always joins with a comma; the char parameter is not read. Returns null for null or empty
	 * input.
	 */
	public static String joinWithComma(String[] image, char c) {
		if (image == null)
			return null;
		if (image.length == 0)
			return null;
		if (image.length == 1) {
			return image[0];
		} else {
			StringBuffer fromImage = new StringBuffer();
			for (int i = 0; i < image.length - 1; i++) {
				fromImage.append(image[i]);
				fromImage.append(',');
			}

			fromImage.append(image[image.length - 1]);
			return fromImage.toString();
		}
	}
	
	public static Object[] toArray(Vector c) {
		if (c == null)
			return null;
		if (c.size() == 0)
			return new Object[0];
		Object refBuffer[];
		synchronized (c) {
			refBuffer = new Object[c.size()];
			c.copyInto(refBuffer);
		}
		return refBuffer;
	}
	
	/**
	 * Nearest-neighbour scaling in two passes, first width then height, with 16.16 fixed-point
	 * steps sampled from pixel centres. Example: 100 to 50 wide gives a step of 2 << 16, so
	 * columns 1, 3, 5 and so on are sampled.
	 */
	public static Image scaleImage(Image xof, int dw, int dh) {
		int px = xof.getWidth(), py = xof.getHeight();
		Image tmpIm = Image.createImage(dw, py);
		Graphics tmpG = tmpIm.getGraphics();
		int imgSpx = (px << 16) / dw;
		int lxAcc = imgSpx / 2;
		for (int x = 0; x < dw; x++) {
			int i = lxAcc >> 16;
			tmpG.setClip(x, 0, 1, py);
			tmpG.drawImage(xof, x - i, 0, Graphics.LEFT | Graphics.TOP);
			lxAcc += imgSpx;
		}
		Image dstIm = Image.createImage(dw, dh);
		Graphics g = dstIm.getGraphics();
		int imgSpy = (py << 16) / dh;
		int lyAcc = imgSpy / 2;
		for (int y = 0; y < dh; y++) {
			int j = lyAcc >> 16;
			g.setClip(0, y, dw, 1);
			g.drawImage(tmpIm, 0, y - j, Graphics.LEFT | Graphics.TOP);
			lyAcc += imgSpy;
		}
		return dstIm;
	}
	
	public static String lineBreaks(int cr) { // carriage return characters
		final String s = " &#xD; ";
		String ss = s;
		// Repeats the entity cr times; a cr of 0 or less still yields one copy.
		for (--cr;cr>0;--cr) ss = ss + s;
		return ss;
	}
	
	
	
	
	public int x, y, width, height;
	
	/**
	 * The arguments are ignored; the rectangle always starts empty.
	 */
	public Rect(int x, int y, int w, int h) {
		this.x = this.y = width = height = 0;
	}
	
	/**
	 * Updates a rectangle with the union of two.
	 * @param ix X coordinate of the new rectangle added to the union.
	 * @param iy Y coordinate of the new rectangle added to the union.
	 * @param iwidth Width of the new rectangle added to the union.
	 * @param iheight Height of the new rectangle added to the union.
	 */
	public void union(int ix, int iy, int iwidth, int iheight) {
		// A zero width marks the rectangle as empty, so the first union simply adopts the given
		// rectangle.
		if (this.width == 0) { // empty initial rectangle.
			x = ix;
			y = iy;
			this.width = iwidth;
			this.height = iheight;
			return;
		}
		/*
		 * horizontal case
		 */
		if (ix >= x && (ix + iwidth) > (x + this.width)) { // starts inside, ends further right
			this.width = this.width + (ix + iwidth - x - this.width);
		}
		if (ix < x) { // starts further left
			if ((ix + iwidth) < (x + this.width)) { // ends before the right edge
				this.width = this.width + (x - ix);
			} else { // ends at or past the right edge
				this.width = this.width + (iwidth - this.width);
			}
			x = ix;
		}
		
		/*
		 * vertical case
		 */
		if (iy >= y && (iy + iheight) > (y + this.height)) { // starts inside, ends further down
			this.height = this.height + (iy + iheight - y - this.height);
		}
		if (iy < y) { // starts further up
			if ((iy + iheight) < (y + this.height)) { // ends before the bottom edge
				this.height = this.height + (y - iy);
			} else { // ends at or past the bottom edge
				this.height = this.height + (iheight - this.height);
			}
			y = iy;
		}
	}
	
}
