/*
 * Reads a whole X12-style EDI file into a char array and walks it with a single cursor.
 * getSeperators must run first, because it finds the element separator, sub-element separator and
 * segment terminator from the fixed ISA header. After that, getSegID peeks at the next segment's
 * ID without moving, nextSegment skips past the segment terminator, and getNextElement reads
 * elements one by one. extractComps plus getNextComp split one element into its components, and
 * getOneElement peeks at an element by index. The eleavailable, compavailable and eofdoc flags
 * tell the caller when a segment, composite or the document has run out.
 */
package edi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Edifile {

	private char[] filebuf;
	/**
	 * Index of the next char to read; endpos is one past the last char.
	 */
	private int curpos;
	private int endpos;
	private char subelesep;
	private char elesep;
	/**
	 * Holds every char between the end of the ISA header and the next uppercase letter. Only its
	 * last char ends a segment; the others are skipped as padding while reading elements.
	 */
	private StringBuffer segterm;
	/**
	 * Holds "\r\n" when the terminator contains no line break, so that CR/LF between segments are
	 * skipped; empty otherwise.
	 */
	private StringBuffer wrap;
	/**
	 * Element text stored by extractComps and consumed from the front by getNextComp.
	 */
	private StringBuffer composite;

	/**
	 * Set when the buffer end is hit or an IEA segment ID is read; after that, getSegID returns 0
	 * on every call.
	 */
	private boolean eofdoc = false;
	/**
	 * Set to true only by setPosition and cleared when a read stops on a segment terminator.
	 */
	private boolean eleavailable = false;
	private boolean compavailable = false;
	public final static byte FILE_OPEN_OK = 0;
	public final static byte FILE_NOT_ISA = 1;
	public final static byte FILE_NOT_EDI = 2;

	public Edifile(String filename) throws IOException {
		composite = new StringBuffer();
		File file = new File(filename);
		// The buffer is sized from the file length, and the loop below fills it in 1024-char
		// chunks.
		endpos = (int) file.length();

		// A read error goes to the caller, which reports it.
		filebuf = new char[endpos];
		BufferedReader in = new BufferedReader(new FileReader(file));

		char buf[] = new char[1024];
		int n;
		int cnt = 0;
		while ((n = in.read(buf)) > 0) {
			System.arraycopy(buf, 0, filebuf, cnt, n);
			cnt += n;
		}
		in.close();
	}

	public void close() {
		filebuf = null;
		curpos = 0;
		endpos = 0;
	}

	/**
	 * Call with a segment's start offset before reading its elements.
	 */
	public void setPosition(long pos) {
		eleavailable = true;
		curpos = (int) pos;
	}

	public long getPosition() {
		return curpos;
	}

	public byte getSeperators() {
		segterm = new StringBuffer();
		wrap = new StringBuffer();

		int ch;
		// Skips leading spaces and line breaks, plus any line that begins with ';', up to its LF.
		do {
			ch = filebuf[curpos++];
			if (ch == ';') {
				while (true) {
					ch = filebuf[curpos++];
					if (ch == 0x0A)
						break;
				}
			}
		} while (ch == ' ' || ch == 0x0D || ch == 0x0A);
		curpos--;
		int i = 0;
		int filepos = curpos;
		StringBuffer buf = new StringBuffer();
		// Collects 105 chars with CR/LF dropped. The element separator is char 3 and the
		// sub-element separator is char 104, and char 103 must equal the element separator.
		while (true) {
			int ch1 = filebuf[curpos++];
			if (ch1 != 0x0D && ch1 != 0x0A) {
				buf.append((char) ch1);
				if (105 == ++i) {
					if (buf.toString().startsWith("ISA")) {
						elesep = buf.charAt(3);
						subelesep = buf.charAt(104);

						if (elesep != buf.charAt(103))
							return FILE_NOT_ISA;

						// Scans up to the first uppercase letter (ASCII 65 to 90), which starts
						// the next segment ID. For example, "~\r\nGS" gives segterm "~\r\n": the
						// '~' and '\r' are skipped and '\n' ends each segment.
						while (true) {
							int ch2 = filebuf[curpos++];
							if (ch2 >= 65 && ch2 <= 90)
								break;
							else segterm.append((char) ch2);
						}
						if ((segterm.toString().indexOf(0x0D) == -1)
								&& (segterm.toString().indexOf(0x0A) == -1)) {
							wrap.append("\r\n");
						}
						if (segterm.length() == 0)
							return FILE_NOT_ISA;
						// Rewinds to the ISA start so that the first getSegID returns "ISA".
						curpos = filepos;
						return FILE_OPEN_OK;
					}
					return FILE_NOT_EDI;
				}
			}
		}
	}

	/**
	 * Returns the ID's length, or 0 at the end, and leaves curpos unchanged so the segment can
	 * still be read.
	 */
	public long getSegID(StringBuffer id) {
		if (eofdoc)
			return (long) 0;
		if (id.length() > 0)
			id.delete(0, id.length());
		int ch;
		int filepos = curpos;
		while (true) {
			if (curpos == endpos) {
				eofdoc = true;
				return 0;
			}
			ch = filebuf[curpos++];
			if ((wrap.length() == 1 && ch == wrap.charAt(0))
					|| (wrap.length() == 2 && (ch == wrap.charAt(0) || ch == wrap
							.charAt(1))))
				continue;

			// The ID ends at the first element separator, or at the terminator for a segment that
			// has no elements.
			if (elesep == ch || ch == segterm.charAt(segterm.length() - 1))
				break;
			id.append((char) ch);
		}
		curpos = filepos;
		if (id.toString().equals("IEA"))
			eofdoc = true;
		return id.length();
	}

	/**
	 * Moves past the next terminator char, ready for the following segment.
	 */
	public void nextSegment() {
		int ch;
		while (true) {
			if (curpos == endpos) {
				eofdoc = true;
				return;
			}
			ch = filebuf[curpos++];
			if (ch == segterm.charAt(segterm.length() - 1))
				break;
		}
	}

	/**
	 * Called from a segment's start, the first call returns the segment ID. A return of 0 also
	 * means an empty element, so isEOF tells the two apart.
	 */
	public long getNextElement(StringBuffer ele) {
		if (ele.length() > 0)
			ele.delete(0, ele.length());
		int ch;
		while (true) {
			if (curpos == endpos) {
				eofdoc = true;
				return 0;
			}
			ch = filebuf[curpos++];
			if ((wrap.length() == 1 && ch == wrap.charAt(0))
					|| (wrap.length() == 2 && (ch == wrap.charAt(0) || ch == wrap
							.charAt(1)))
					|| (segterm.length() == 2 && ch == segterm.charAt(0))
					|| (segterm.length() == 3 && (ch == segterm.charAt(0) || ch == segterm
							.charAt(1))))
				continue;

			if (elesep == ch || segterm.charAt(segterm.length() - 1) == ch) {
				if (segterm.charAt(segterm.length() - 1) == ch)
					eleavailable = false;
				break;
			}

			ele.append((char) ch);
		}
		return ele.length();
	}

	/**
	 * Peeks without moving. An eleseq of 0 gives the segment ID and n gives the nth element. For
	 * example, "N1*ST*X~" with eleseq 1 gives "ST", and a terminator reached first gives an empty
	 * result.
	 */
	public long getOneElement(StringBuffer ele, int eleseq, int comseq) {
		if (ele.length() > 0)
			ele.delete(0, ele.length());
		int ch;
		int filepos = curpos;
		while (true) {
			if (curpos == endpos) {
				eofdoc = true;
				return 0;
			}
			ch = filebuf[curpos++];
			if ((wrap.length() == 1 && ch == wrap.charAt(0))
					|| (wrap.length() == 2 && (ch == wrap.charAt(0) || ch == wrap
							.charAt(1)))
					|| (segterm.length() == 2 && ch == segterm.charAt(0))
					|| (segterm.length() == 3 && (ch == segterm.charAt(0) || ch == segterm
							.charAt(1))))
				continue;

			if (elesep == ch || segterm.charAt(segterm.length() - 1) == ch) {
				if (--eleseq < 0)
					break;
				if (ele.length() > 0)
					ele.delete(0, ele.length());
				if (segterm.charAt(segterm.length() - 1) == ch)
					break;
			} else {
				ele.append((char) ch);
			}
		}

		curpos = filepos;
		if (comseq == 0)
			return ele.length();

		StringBuffer comp = new StringBuffer();
		// Takes the comseq-th component. For example, "A:B:C" with ':' and comseq 2 yields "A",
		// then "B", and keeps "B".
		while (comseq > 0) {
			int pos = ele.toString().indexOf(subelesep);
			comseq--;
			comp.delete(0, comp.length());
			if (pos >= 0) {
				comp.append(ele.substring(0, pos));
				ele.delete(0, pos + 1);
			} else {
				if (--comseq > 0) {
					comp.delete(0, comp.length());
				} else {
					comp.append(ele);
				}
				break;
			}
		}
		if (ele.length() > 0)
			ele.delete(0, ele.length());
		ele.append(comp);
		return ele.length();
	}

	/**
	 * Reads the next element into composite; if the terminator ends it, later calls return 0
	 * without reading.
	 */
	public long extractComps() {
		if (!eleavailable)
			return 0;
		if (composite.length() > 0)
			composite.delete(0, composite.length());

		compavailable = true;
		int ch;
		while (true) {
			if (curpos == endpos) {
				eofdoc = true;
				return 0;
			}
			ch = filebuf[curpos++];
			if ((wrap.length() == 1 && ch == wrap.charAt(0))
					|| (wrap.length() == 2 && (ch == wrap.charAt(0) || ch == wrap
							.charAt(1)))
					|| (segterm.length() == 2 && ch == segterm.charAt(0))
					|| (segterm.length() == 3 && (ch == segterm.charAt(0) || ch == segterm
							.charAt(1))))
				continue;
			if (segterm.charAt(segterm.length() - 1) == ch) {
				eleavailable = false;
				break;
			}
			if (elesep == ch || segterm.charAt(segterm.length() - 1) == ch)
				break;
			composite.append((char) ch);
		}

		if (composite.length() == 0)
			compavailable = false;
		return composite.length();
	}

	public long getNextComp(StringBuffer comp) {
		if (comp.length() > 0)
			comp.delete(0, comp.length());

		if (composite.length() == 0) {
			compavailable = false;
			return 0;
		}

		// For example, with "A:B", the first call gives "A" and leaves "B"; the second gives "B"
		// and clears compavailable.
		int pos = composite.toString().indexOf(subelesep);
		if (pos >= 0) {
			comp.append(composite.substring(0, pos));
			composite.delete(0, pos + 1);
		} else {
			comp.append(composite);
			composite.delete(0, composite.length());
			compavailable = false;
		}
		return comp.length();
	}

	public boolean isEleAvailable() {
		return eleavailable;
	}

	public boolean isCompAvailable() {
		return compavailable;
	}

	public boolean isEOF() {
		return eofdoc;
	}
}
