package jeus.sessionmanager.servlet.impl.distributed.station.passivation;

/**
 * Index record for one passivated session: key, offset, length and packed file location.
 */
public final class SessionFileEntry {
    /**
     * 저장된 session 의 key
     */
    public final String key;
    /**
     * session 데이터가 저장되어 있는 파일 내 시작 주소
     */
    public long startAdd;
    /**
     * 저장된 session 데이터의 길이
     */
    public final long length;
    /**
     * session 이 저장되어 있는 폴더 번호와 파일 번호
     */
    public int filePosition;
    //+----------------------------------------------------------------------+---------------------------------+
    //|             16 Bit                |                 16 Bit                   |
    //+----------------------------------------------------------------------+---------------------------------+
    //|           Dir 위치            |                    File 위치             |
    //+----------------------------------------------------------------------+---------------------------------+

    public SessionFileEntry(String key, long add, long len) {
        this.key = key;
        this.startAdd = add;
        this.length = len;
        this.filePosition = 0;
    }

    public void setFilePosition(int directoryNumber, int fileNumber) {
        // Directory goes in the high 16 bits and file in the low 16, e.g. dir 3, file 17 gives (3
        // << 16) | 17 = 196625. A file number above 65535 would spill into the directory bits.
        filePosition = (directoryNumber << 16) | fileNumber;
    }

    public int getDirectoryNumber() {
        // This is an arithmetic shift. Directory numbers up to 10000 leave the sign bit clear.
        return filePosition >> 16;
    }

    public int getFileNumber() {
        return filePosition & 0xffff;
    }
}
