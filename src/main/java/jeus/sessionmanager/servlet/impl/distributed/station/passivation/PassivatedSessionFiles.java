/*
 * Stores serialized session bytes on local disk, one file per session, spread over numbered
 * subdirectories. An in-memory map from session key to SessionFileEntry records each file's packed
 * directory and file number and the data length. storeEntry claims the next free slot by advancing
 * a file counter that rolls over into the next directory, writes the buffers, then indexes the
 * entry. load reads the bytes back through that index, and purge removes both the index entry and
 * the file. The base directory is wiped at construction and again on destroy, so no passivated
 * session outlives the instance.
 */
package jeus.sessionmanager.servlet.impl.distributed.station.passivation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.util.ByteArray;
import jeus.util.SafeCastingUtil;
import jeus.util.file.FileUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.server.JeusEnvironment;

public class PassivatedSessionFiles {

    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * session passivate 시 사용되는 기본 경로
     */
    public String DEFAULT_SESSION_DB_PATH;

    /**
     * 한 폴더에 생성될 수 있는 passivated session 파일의 최대 개수
     */
    private int FILE_COUNT_LIMIT_IN_FOLDER;

    /**
     * 생성될 수 있는 최대 folder 개수
     */
    private int DIRECTORY_COUNT_LIMIT = 10000;

    /**
     * session 이 serialize 되는 파일이 생성될 path 경로
     */
    private String SESSION_FILE_PATH;

    /**
     * serialize 되는 session 파일이 생성될 directory number
     */
    private volatile int directoryCounter = 1;

    /**
     * serialize 되는 session 파일이 생성될 file number
     */
    private int fileCounter = 0;

    /**
     * 메모리 session 이 serialize되어 저장된 파일의 정보
     */
    private ConcurrentHashMap<String, SessionFileEntry> fileEntryMap = new ConcurrentHashMap<>();

    // config
    private DistributedSessionManagerConfig managerConfig;

    public PassivatedSessionFiles(String applicationName, DistributedSessionManagerConfig managerConfig) {
        // The config is stored first because initFileDirectory reads its file path.
        this.managerConfig = managerConfig;
        // With a limit of N, files in each directory are numbered 1 to N before the counter moves
        // to the next directory.
        FILE_COUNT_LIMIT_IN_FOLDER = managerConfig.getSingleFolderFileLimit();
        initFileDirectory(applicationName);
    }

    private void initFileDirectory(String applicationName) {
        String serverName = JeusEnvironment.currentServerContext().getServerName();
        String domainName = JeusEnvironment.currentServerContext().getDomainName();

        // The default location is <session dir>/distributed/<applicationName>, and it is also the
        // fallback whenever the configured path cannot be used.
        DEFAULT_SESSION_DB_PATH =
                JeusEnvironment.currentServerContext().getSessionDirPath() + File.separator + "distributed" + File.separator +
                        applicationName;

        String configPath = managerConfig.getFilePath();
        if (configPath == null) {//기본 경로 사용
            SESSION_FILE_PATH = DEFAULT_SESSION_DB_PATH;
        } else {//설정된 경로 사용
            // Domain and server names keep servers sharing one configured root apart, e.g. root
            // "/data", domain "d1", server "s1", app "shop" gives /data/d1/s1/shop.
            SESSION_FILE_PATH = configPath + File.separator + domainName + File.separator + serverName + File.separator + applicationName;
            File pathTestFile = new File(SESSION_FILE_PATH);

            // Only the configured path is created or checked here. The default path is not created
            // up front, because storeEntry creates each numbered parent directory on demand.
            if (!pathTestFile.exists()) {
                if (!pathTestFile.mkdirs()) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.PassivateFilesCreatePathFailed_2483_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.PassivateFilesCreatePathFailed_2483_LEVEL,
                                JeusMessage_Session_Distributed.PassivateFilesCreatePathFailed_2483, SESSION_FILE_PATH);
                    }
                    SESSION_FILE_PATH = DEFAULT_SESSION_DB_PATH;
                }
            } else if (pathTestFile.isFile()) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.PassivateFilesCreateFailedByAlreadyExist_2484_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.PassivateFilesCreateFailedByAlreadyExist_2484_LEVEL,
                            JeusMessage_Session_Distributed.PassivateFilesCreateFailedByAlreadyExist_2484, SESSION_FILE_PATH);
                }
                SESSION_FILE_PATH = DEFAULT_SESSION_DB_PATH;
            }
        }

        if (logger.isLoggable(JeusMessage_Session_Distributed.PassivateFilesPathInit_2401_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.PassivateFilesPathInit_2401_LEVEL,
                    JeusMessage_Session_Distributed.PassivateFilesPathInit_2401, SESSION_FILE_PATH);
        }

        //부팅시 file 초기화
        deleteDirectory(new File(SESSION_FILE_PATH));
    }

    /**
     * The index is cleared first and then the whole directory tree is removed, so no entry refers
     * to a deleted file.
     */
    public void destroy() {
        if (fileEntryMap != null) {
            fileEntryMap.clear();
        }
        //모든 directory 와 file 을 삭제하는 종료 과정
        deleteDirectory(new File(SESSION_FILE_PATH));
    }

    /**
     * Removal failures are ignored, so leftover files produce no error.
     */
    private void deleteDirectory(File targetFile) {
        try {
            FileUtils.remove(targetFile);
        } catch (IOException e) {
        }
    }

    public String getPassivationPath() {
        return SESSION_FILE_PATH;
    }

    /**
     * Only indexed entries are counted. Files written with a negative length are never indexed.
     */
    public int getEntryCount() {
        return fileEntryMap.size();
    }

    /**
     * Returns null for an unknown key. The buffer is sized from the recorded length, and the file
     * path is rebuilt from the packed directory and file numbers.
     */
    public byte[] load(String key, boolean migrate) throws IOException {
        SessionFileEntry entry = fileEntryMap.get(key);
        if (entry == null)
            return null;

        byte[] data = new byte[SafeCastingUtil.casting2Int(entry.length)];
        File storedFile = new File(getStoreFileName(entry.getDirectoryNumber(), entry.getFileNumber()));
        FileInputStream fileInputStream = new FileInputStream(storedFile);
        try {
            fileInputStream.read(data);
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException ioe) {}
        }
        // With migrate set, the entry and its file are removed once the bytes are in memory, so a
        // second load of the same key returns null.
        if (migrate) {
            purge(key);
        }
        return data;
    }

    public void storeEntry(SessionFileEntry entry, List<ByteArray> buf) throws IOException {
        File targetFile;
        while (true) {
            // The counter advances before each attempt, so the first stored file is directory 1,
            // ps_1.psf. With a limit of 3, successive slots are (1,1), (1,2), (1,3), (2,1).
            increaseAndCheckDirectory();
            String storeFileName = getStoreFileName(directoryCounter, fileCounter);
            targetFile = new File(storeFileName);
            // A slot whose file still exists, for example after the directory counter has wrapped,
            // is skipped rather than overwritten.
            if (targetFile.exists()) {
                continue;
            } else {
                if (!targetFile.getParentFile().exists()) {
                    targetFile.getParentFile().mkdirs();
                }

                // createNewFile atomically fails if the file already exists, so a slot taken in
                // the meantime sends the loop on to the next one.
                if (targetFile.createNewFile()) {
                    // The position is recorded only once the file has actually been claimed.
                    entry.setFilePosition(directoryCounter, fileCounter);
                    break;
                }
            }
        }

        FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
        try {
            for (ByteArray byteArray : buf) {
                fileOutputStream.write(byteArray.getArray(), 0, byteArray.getLength());
            }
        } finally {
            try {
                fileOutputStream.close();
            } catch (IOException ioe) {}
        }
        // A negative length marks a session that expired during serialization. Its file is written
        // but never indexed, so load cannot find it, and is deleted.
        if (entry.length >= 0) {
            // Each session has its own file, so its data always starts at offset 0.
            entry.startAdd = 0;
            fileEntryMap.put(entry.key, entry);
        } else {
            if (logger.isLoggable(JeusMessage_Session_Distributed.RemoveInvalidBackupSession_1315_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.RemoveInvalidBackupSession_1315_LEVEL,
                        JeusMessage_Session_Distributed.RemoveInvalidBackupSession_1315, entry.key);
            }
            targetFile.delete();
        }
    }

    /**
     * For example, directory 2 and file 7 map to <SESSION_FILE_PATH>/2/ps_7.psf.
     */
    private String getStoreFileName(int directoryPos, int fileNum) {
        return SESSION_FILE_PATH + File.separator + String.valueOf(directoryPos) + File.separator +
                "ps_" + fileNum + ".psf";
    }

    /**
     * For example, with a limit of 1000, file number 1001 becomes 1 in the next directory, and
     * after directory 10000 the counter wraps back to directory 1.
     */
    private void increaseAndCheckDirectory() {
        fileCounter++;
        if (fileCounter > FILE_COUNT_LIMIT_IN_FOLDER) {
            fileCounter = 1;
            directoryCounter++;
            if (directoryCounter > DIRECTORY_COUNT_LIMIT) {
                directoryCounter = 1;
            }
        }
    }

    /**
     * Returns false only when the key is not indexed. It returns true even if deleting the file
     * fails.
     */
    public boolean purge(Object key) throws IOException {
        SessionFileEntry entry = fileEntryMap.remove(key);
        if (entry == null) {
            return false;
        }
        int directoryNum = entry.getDirectoryNumber();
        int fileNum = entry.getFileNumber();

        String removalFileName = getStoreFileName(directoryNum, fileNum);
        File removalFile = new File(removalFileName);
        if (removalFile.delete()) {
            File parents = removalFile.getParentFile();
            // The directory currently being written to is never removed. Any other directory is
            // removed once its last file is gone.
            if (directoryCounter != directoryNum && parents != null) {
                File[] listFiles = parents.listFiles();
                if (listFiles == null || listFiles.length == 0) {
                    deleteDirectory(parents);
                }
            }
        }
        return true;
    }

    /**
     * Only the index is cleared. The files stay on disk until destroy removes the tree, and purge
     * can no longer find them.
     */
    public void clear() {
        fileEntryMap.clear();
    }
}
