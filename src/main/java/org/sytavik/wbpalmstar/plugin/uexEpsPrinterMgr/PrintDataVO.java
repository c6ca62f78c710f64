/*
 * Holds one print job and turns it into a single raw printer byte stream. Callers set the fields,
 * then call getprintbyte. It sizes a buffer from the content lines, writes an optional
 * character-set prefix and an enlarged banner line, and then turns each content entry into printer
 * commands chosen by its first two characters: line feed, cut, drawer pulse, CODE128 barcode or
 * sized text. A closing line feed follows unless the job was only a drawer pulse. content and
 * isreprint must be set before the call, and the call may rewrite printchar.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.Serializable;

public class PrintDataVO implements Serializable {

    private static final long serialVersionUID = 1313104530538745860L;

    private String companyid;
    private String jobid;
    private String printer;
    /**
     * Each entry starts with a two-character code followed by its data: br, cu, fm, op or ba, or
     * any other pair, which is passed to hexToByte as the text size. Entries shorter than two
     * characters are skipped.
     */
    private String[] content;
    /**
     * Compared with "0" ignoring case, and only that value adds the banner line; a null value
     * throws at that comparison.
     */
    private String isreprint;
    /**
     * Charset name used for all text. "SJIS" also sends a set-up prefix, and getprintbyte replaces
     * any other value, null included, with "GBK".
     */
    private String printchar;


    public String getCompanyid() {
        return companyid;
    }

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }

    public String getJobid() {
        return jobid;
    }

    public void setJobid(String jobid) {
        this.jobid = jobid;
    }

    public String[] getContent() {
        return content;
    }

    public void setContent(String[] content) {
        this.content = content;
    }

    public String getPrinter() {
        return printer;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    public String getIsreprint() {
        return isreprint;
    }

    public void setIsreprint(String isreprint) {
        this.isreprint = isreprint;
    }

    public String getPrintchar() {
        return printchar;
    }

    public void setPrintchar(String printchar) {
        this.printchar = printchar;
    }

    /**
     * Returns the whole capacity-sized buffer rather than a copy cut at curpos, so bytes past the
     * last command stay zero. curpos is the write index, and each branch advances it by exactly
     * the bytes it wrote.
     */
    public byte[] getprintbyte() {
        byte[] retdata = null;
        String datasize;
        byte[] tempbytearr;
        int templen;
        int curpos = 0;
        // Set when any op entry is seen; together with the entry count it decides whether the
        // closing line feed is written.
        boolean isopba = false;
        byte[] endcode = {0x0A};
        ByteHEXUtils utils = new ByteHEXUtils();

        int totallen = 0;
        // content must be non-null, and a null entry throws here before any output is built.
        for (int i = 0; i < content.length; i++) {
            totallen += content[i].length() + 8;
        }
        // Capacity is two bytes per character plus 16 an entry, as a barcode or cut command outgrows
        // its two characters, plus 50 for the banner and the set-up; two lines totalling 20
        // characters give a 122-byte array.
        retdata = new byte[totallen*2 + 50];

        // SJIS 字符集设定 1C 43 01 1C 26
        if ("SJIS".equals(printchar)) {
            tempbytearr = new byte[] {0x1C, 0x43, 0x01, 0x1C, 0x26};
            templen = tempbytearr.length;
            System.arraycopy(tempbytearr, 0, retdata, curpos, templen);
            curpos += templen;
        } else {
            // Writes back to the field, so after this call getPrintchar returns "GBK" for every
            // value except "SJIS".
            printchar = "GBK";
        }
        if (isreprint.equalsIgnoreCase("0")) {
            // 文字放大 1D 21 22 2倍
            tempbytearr = new byte[] {0x1D, 0x21, 0x22};
            templen = tempbytearr.length;
            System.arraycopy(tempbytearr, 0, retdata, curpos, templen);
            curpos += templen;
            // If encoding fails, the error is printed and the banner gets no line feed, but the
            // size command already written stays in the buffer.
            try {
                tempbytearr = "重新打印".getBytes(printchar);
                templen = tempbytearr.length;
                System.arraycopy(tempbytearr, 0, retdata, curpos, templen);
                curpos += templen;

                retdata[curpos] = 0x0A;
                curpos++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < content.length; i++) {
            try {
                // 前2位为指令，其后为数据
                // 条码: 1D 77 02 条码宽度, 1D 68 90 条码高度,
                // 1D 48 02 HRI 打印在条码下方, 1D 6B 49 CODE128
                if (content[i].length() < 2) {
                    continue;
                }
                datasize = content[i].substring(0, 2);
                // 换行
                if (datasize.equalsIgnoreCase("br")) {
                    retdata[curpos] = 0x0A;
                    curpos++;
                } else if (datasize.equalsIgnoreCase("cu")) {
                    // 切纸指令
                    retdata[curpos] = 0x0A;
                    curpos++;
                    retdata[curpos] = 0x0A;
                    curpos++;
                    retdata[curpos] = 0x0A;
                    curpos++;
                    retdata[curpos] = 0x0A;
                    curpos++;
                    retdata[curpos] = 0x1D;
                    curpos++;
                    retdata[curpos] = 0x56;
                    curpos++;
                    retdata[curpos] = 0x01;
                    curpos++;
                } else if (datasize.equalsIgnoreCase("fm")) {
                    retdata[curpos] = 27;
                    curpos++;
                    retdata[curpos] = 66;
                    curpos++;
                    retdata[curpos] = 1;
                    curpos++;
                    retdata[curpos] = 0x0A;
                    curpos++;
                } else if (datasize.equalsIgnoreCase("op")) {
                    // 钱箱脉冲指令 1B 70
                    retdata[curpos] = 0x1B;
                    curpos++;
                    retdata[curpos] = 0x70;
                    curpos++;
                    retdata[curpos] = 0x00;
                    curpos++;
                    retdata[curpos] = 0x1E;
                    curpos++;
                    retdata[curpos] = (byte) 0xFF;
                    curpos++;
                    retdata[curpos] = 0x00;
                    curpos++;

                    isopba = true;
                } else if (datasize.equalsIgnoreCase("ba")) {
                    // Writes three set-up commands and then the CODE128 header at
                    // curpos..curpos+2. curpos+3 is filled below with the data length once the
                    // digit count is known.
                    retdata[curpos] = 0X1D;
                    retdata[curpos + 1] = 0X77;
                    retdata[curpos + 2] = 0X02;
                    curpos += 3;
                    retdata[curpos] = 0x1D;
                    retdata[curpos + 1] = 0x68;
                    retdata[curpos + 2] = (byte) 0x90;
                    curpos += 3;
                    retdata[curpos] = 0x1D;
                    retdata[curpos + 1] = 0x48;
                    retdata[curpos + 2] = 0X02;
                    curpos += 3;
                    retdata[curpos] = 0X1D;
                    retdata[curpos + 1] = 0X6B;
                    retdata[curpos + 2] = 0X49;

                    // 去除非数字后再判断数据是否为偶数位
                    int tcount = 0;
                    // Only digits are encoded and any other character after the code is ignored,
                    // so "ba12-34" encodes as 1234.
                    String tempdata = content[i].substring(2).toUpperCase();
                    char[] tempch = tempdata.toCharArray();
                    for (int ti = 0; ti < tempch.length; ti++) {
                        if ('0' <= tempch[ti] && tempch[ti] <= '9') {
                            tcount++;
                        }
                    }
                    int codecount = 0;
                    int codecdata = 0;
                    // The length byte counts the code-set selector bytes 7B 43 plus one byte per
                    // digit pair, with one extra byte for a lone leading digit when the count is
                    // odd. "ba12345" has five digits, giving 5/2+3 = 5 bytes: 7B 43 01 17 2D.
                    // "ba1234" gives 4/2+2 = 4.
                    if (tcount % 2 != 0) {
                        codecount = 1;
                        retdata[curpos + 3] = (byte) (tcount / 2 + 3);
                    } else {
                        codecount = 0;
                        retdata[curpos + 3] = (byte) (tcount / 2 + 2);
                    }
                    retdata[curpos + 4] = 0x7B;
                    retdata[curpos + 5] = 0x43;

                    curpos += 6;
                    // Pairs digits from the left. Starting codecount at 1 for an odd count makes
                    // the first digit a byte of its own (0 + 1 = 1 in the example above), so the
                    // later pairs stay aligned.
                    for (int ti = 0; ti < tempch.length; ti++) {
                        if ('0' <= tempch[ti] && tempch[ti] <= '9') {
                            if (codecount == 0) {
                                codecdata = (tempch[ti] - '0') * 10;
                                codecount = 1;
                            } else {
                                codecdata += tempch[ti] - '0';
                                retdata[curpos] = (byte) codecdata;
                                curpos++;
                                codecount = 0;
                            }
                        }
                    }
                    // A feed command follows the barcode data, and no line feed is added for this
                    // entry.
                    retdata[curpos] = 0x1B;
                    retdata[curpos + 1] = 0x4A;
                    retdata[curpos + 2] = 0x60;
                    curpos += 3;
                } else {
                    // 前2位为字号指令 1D 21 n 的参数
                    tempbytearr = utils.hexToByte(datasize);
                    retdata[curpos] = 0X1D;
                    retdata[curpos + 1] = 0X21;
                    retdata[curpos + 2] = tempbytearr[0];
                    curpos += 3;

                    // Text is encoded in printchar, so under GBK each Chinese character takes two
                    // bytes, which the capacity's two bytes per character allows for.
                    tempbytearr = content[i].substring(2).getBytes(printchar);
                    templen = tempbytearr.length;
                    System.arraycopy(tempbytearr, 0, retdata, curpos, templen);
                    curpos += templen;

                    retdata[curpos] = 0x0A;
                    curpos++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The closing line feed is left out only when an op entry was present and it was the only
        // entry, so a drawer-only job sends no feed.
        if (!isopba || (isopba && content.length > 1)) {
            templen = endcode.length;
            System.arraycopy(endcode, 0, retdata, curpos, templen);
            curpos += templen;
        }
        return retdata;
    }

}
