/*
 * Loads a text file into a char buffer and scans it with a single cursor (curpos) and an
 * end-of-document flag (eofdoc) that all scanning methods share. Segments end at CR, optionally
 * followed by LF, and fields are separated by '|'. getSegID and getSegment only peek and put the
 * cursor back, while nextField and nextSegment move it forward. isValid expects the cursor at the
 * start of the text and accepts the file only if the first non-blank segment ID is "MSH".
 * analyzeField works on a field string instead: it counts '~' repeats and builds a per-component
 * list of subcomponent counts.
 */
package hl7;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * HL7原始文档类
 *
 */
public class HL7File {
    //打开文档成功
    public static final byte FILE_OPEN_OK = 0;

    //不是HL7文档
    public static final byte FILE_NOT_HL7 = 1;

    //文档内容缓冲区
    private char[] filebuf;

    //当前读写位置
    private int curpos;

    //文档的结束地址
    private int endpos;

    //标识文档到尾部
    private boolean eofdoc = false;

    //重复计数
    private int repeat;

    //字段里各成份及子成份的位置矩阵
    private Vector matrixList = new Vector();

    /**
     * Loads the whole file into memory. The buffer is sized by the file's byte length, and a
     * read error goes to the caller.
     */
    public HL7File(String filename) throws IOException {
        File file = new File(filename);
        // FileReader decodes with the platform charset, so text with multi-byte characters yields
        // fewer chars than bytes and the tail of filebuf stays '\0'.
        endpos = (int) file.length();
        filebuf = new char[endpos];
        BufferedReader in = new BufferedReader(new FileReader(file));
        char[] buf = new char[1024];
        int n;
        int cnt = 0;
        while ((n = in.read(buf)) > 0) {
            System.arraycopy(buf, 0, filebuf, cnt, n);
            cnt += n;
        }
        in.close();
        // From here on endpos is the last index, not the length, and every scan loop stops as soon
        // as curpos reaches it.
        endpos--;
    }

    /**
     * 文档关闭
     */
    public void close() {
        filebuf = null;
        curpos = 0;
        endpos = 0;
    }

    /**
     * 判断文档是否有效
     */
    public byte isValid() {
        int ch;
        // Skips leading spaces, CR, LF and code 11, then steps back one so getSegID starts at the
        // first other character; an empty or all-blank buffer fails at once.
        do {
            if (curpos >= endpos)
                return FILE_NOT_HL7;
            ch = filebuf[curpos++];
        } while (ch == ' ' || ch == '\r' || ch == '\n' || ch == 11);
        curpos--;
        StringBuffer id = new StringBuffer();
        // getSegID puts the cursor back, so after a successful check curpos still points at the
        // "MSH" ID.
        getSegID(id);
        if (!id.toString().equals("MSH"))
            return FILE_NOT_HL7;
        return FILE_OPEN_OK;
    }

    /**
     * 下一条消息段
     */
    public void nextSegment() {
        int ch;
        // Consumes text through the next CR and one LF right after it; text that ends lines with
        // LF alone is scanned to the end and sets eofdoc.
        do {
            if (curpos >= endpos) {
                eofdoc = true;
                return;
            }
            ch = filebuf[curpos++];
        } while (ch != '\r');
        if (filebuf[curpos] == '\n')
            curpos++;
    }

    /**
     * 读取当前消息段
     */
    public long getSegment(StringBuffer id) {
        if (eofdoc)
            return 0;
        if (id.length() > 0)
            id.delete(0, id.length());
        int ch;
        int filepos = curpos;
        // Reads up to the first CR or LF and then rewinds, so the call only peeks; if the text
        // runs out first, id keeps the partial text, eofdoc is set and 0 is returned.
        do {
            if (curpos >= endpos) {
                eofdoc = true;
                return 0;
            }
            ch = filebuf[curpos++];
            if (ch == '\r' || ch == '\n') {
                curpos = filepos;
                return id.length();
            }
            id.append((char) ch);
        } while (true);
    }

    /**
     * 移到下一个字段
     */
    public boolean nextField(StringBuffer id) {
        if (eofdoc)
            return false;
        if (id.length() > 0)
            id.delete(0, id.length());
        int ch;
        // Consumes one field: it returns true after passing a '|', leaving curpos on the next
        // field, and false at a line end, with curpos already past that CR or LF.
        do {
            if (curpos >= endpos) {
                eofdoc = true;
                return false;
            }
            ch = filebuf[curpos++];
            if ('|' == ch) {
                break;
            }
            if (ch == '\r' || ch == '\n')
                return false;
            id.append((char) ch);
        } while (true);
        if (ch == '\r' || ch == '\n')
            return false;
        return true;
    }

    /**
     * 读取消息段的ID别
     */
    public long getSegID(StringBuffer id) {
        if (eofdoc)
            return 0;
        if (id.length() > 0)
            id.delete(0, id.length());
        int ch = 0;
        int filepos = curpos;
        do {
            if (curpos >= endpos) {
                eofdoc = true;
                return 0;
            }
            ch = filebuf[curpos++];
            if ('|' == ch) {
                break;
            }
            if (ch == '\r' || ch == '\n')
                break;
            id.append((char) ch);
        } while (true);
        // The test works out to ch == '\n' or a non-empty id: "MSH|..." gives id "MSH", rewinds
        // and returns 3, while an empty ID ended by '|' or CR sets eofdoc and returns 0.
        if (ch != '\r' && ch == '\n' || id.length() != 0) {
            curpos = filepos;
            return id.length();
        }
        eofdoc = true;
        return 0;
    }

    /**
     * 设置当前文档位置指针
     */
    public void setCurPos(int pos) {
        // There is no range check: a position at or past endpos makes the next scan report end of
        // document.
        curpos = pos;
    }

    /**
     * 返回当前文档位置的指针
     */
    public int getCurPos() {
        return curpos;
    }

    /**
     * 返回重复字段的数量
     */
    public int getRepeat() {
        return repeat;
    }

    /**
     * 返回字段的内容矩阵
     */
    public Vector getCompsMatrix() {
        // This is the live Vector that the next analyzeField clears, so copy it before analyzing
        // another field.
        return matrixList;
    }

    /**
     * 分析字段的内容组成成份的矩阵
     */
    public void analyzeField(StringBuffer fld) {
        // Example "a&b^c": '&' sets subcompct to 2, '^' adds "2" for component 0, and the end adds
        // "0" for component 1, giving ["2","0"] with repeat 0. A field with no '^' and no '~'
        // leaves the list empty.
        repeat = 0;
        matrixList.clear();
        int compct = 0;
        int subcompct = 0, ct;
        for (int i = 0; i < fld.length(); i++) {
            char ch = fld.charAt(i);
            // A repetition restarts the component count, and the subcomponent count of its last
            // component is dropped without being recorded.
            if (ch == '~') {
                repeat++;
                compct = 0;
                subcompct = 0;
            }
            if (ch == '^') {
                compct++;
                if (compct > matrixList.size())
                    matrixList.add("" + subcompct);
                else if (compct > 0) {
                    String strct = (String) matrixList.get(compct - 1);
                    ct = Integer.parseInt(strct);
                    if (subcompct > ct)
                        matrixList.set(compct - 1, "" + subcompct);
                }
                subcompct = 0;
            }
            // A component with no '&' counts as 0, its first '&' means two subcomponents, and each
            // further '&' adds one.
            if (ch == '&') {
                if (subcompct == 0)
                    subcompct = 2;
                else
                    subcompct++;
            }
        }
        // The last component has no closing '^', so it is recorded here. Example "a^b~c^d&e&f"
        // ends with compct 1 and size 1, which adds "3" and gives ["0","3"].
        if (repeat == 0) {
            if (matrixList.size() > 0)
                matrixList.add("" + subcompct);
        } else if (compct > 0) {
            if (compct >= matrixList.size())
                matrixList.add("" + subcompct);
            else {
                String strct = (String) matrixList.get(compct);
                ct = Integer.parseInt(strct);
                if (subcompct > ct)
                    matrixList.set(compct, "" + subcompct);
            }
        }
    }
}
