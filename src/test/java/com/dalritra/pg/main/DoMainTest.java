/*
 * Runs DoMain end to end against the database and the FTP folders named in config.properties,
 * checking the data and .verf check files it writes for period TEST01. Properties load once for
 * the class. After each test, the TEST01 rows are deleted from report_nms_mis, and every file
 * whose name contains _TEST01_ is removed from the local, mis and erp folders. The check file has
 * these fields: the data file name padded to 50, its size padded to 20, the row count padded to
 * 20, the period padded to 8, a 14-digit field, the size again, the MD5 and CRLF.
 */
package com.dalritra.pg.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalritra.pg.GpDao;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DoMainTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @BeforeClass
    public static void init() {
        PropertiesUtils.init();
    }

    @After
    public void cleanUp() throws Exception {
        GpDao gpDao = connect();
        gpDao.insert("delete from report_nms_mis where period = ?", Arrays.asList(Arrays.<Object>asList("TEST01")));
        gpDao.close();
        for (File file : testFiles()) {
            file.delete();
        }
    }

    @Test
    public void exportUploadsDataAndCheckFilesAndRemovesLocalCopies() throws Exception {
        GpDao gpDao = connect();
        // There are two A01 rows, one of them with a null amount written as "null", and one A02
        // row, so each code gets its own file pair.
        gpDao.insert("insert into report_nms_mis values (?, ?, ?, ?, ?)", Arrays.asList(
                Arrays.<Object>asList("100", "TEST01", "S1", new BigDecimal("12.5"), "A01"),
                Arrays.<Object>asList("101", "TEST01", "S2", null, "A01"),
                Arrays.<Object>asList("102", "TEST01", "S3", 7, "A02")));
        gpDao.close();

        // The period is passed in lower case, while the expected file names and rows use TEST01.
        // The codes are separated by commas.
        DoMain.main(new String[] {"mis", "test01", "A01,A02"});

        assertUploaded("A01", "100|TEST01|S1|12.5\r\n101|TEST01|S2|null\r\n", 2, "c21a674e6d39e43b8abf710b4006af65");
        assertUploaded("A02", "102|TEST01|S3|7\r\n", 1, "9f844c8e4b41ef4d6ab75fa36808f7d4");
        // There are two codes with one data file and one check file each, all in mis.path, and
        // nothing left in local.path.
        assertEquals(4, testFiles().size());
    }

    @Test
    public void refusesTypeOtherThanMisOrErp() throws Exception {
        DoMain.main(new String[] {"xyz", "test01", "A01"});
        // An unknown type must write no file to any of the three folders.
        assertEquals(0, testFiles().size());
    }

    @Test
    public void checkStrCutsLongPeriodToEight() throws Exception {
        // The name takes 50 characters, the size 20 and the count 20, so the period is at
        // characters 90 to 98; the ten-character period is cut to eight.
        assertEquals("ABCDEFGH", DoMain.getCheckStr(temporaryFolder.newFile(), 0, "ABCDEFGHIJ").substring(90, 98));
    }

    @Test
    public void uploadReturnsFalseWhenLoginFolderOrStoreIsRefused() throws Exception {
        String path = PropertiesUtils.getProperty("mis.path");
        // Its name contains _TEST01_, so cleanUp removes this folder.
        File readOnly = new File(path, "read_only_TEST01_");
        readOnly.mkdir();
        // The wrong password, a folder that does not exist and the read_only folder must each make
        // uploadFile return false.
        assertFalse(upload("wrong", path));
        assertFalse(upload(PropertiesUtils.getProperty("mis.ftppassword"), path + "/missing"));
        assertFalse(upload(PropertiesUtils.getProperty("mis.ftppassword"), readOnly.getPath()));
    }

    private boolean upload(String password, String path) throws Exception {
        File file = temporaryFolder.newFile("s_12400_STAT_X_TEST01_00.verf");
        boolean uploaded = DoMain.uploadFile(PropertiesUtils.getProperty("mis.ftpurl"),
                Integer.valueOf(PropertiesUtils.getProperty("mis.port")), PropertiesUtils.getProperty("mis.ftpusername"),
                password, path, file, new FileInputStream(file));
        file.delete();
        return uploaded;
    }

    private static void assertUploaded(String code, String rows, int rowCount, String md5) throws Exception {
        File folder = new File(PropertiesUtils.getProperty("mis.path"));
        File data = new File(folder, "s_12400_STAT_" + code + "_TEST01_00_001.txt");
        String check = new String(Files.readAllBytes(new File(folder, "s_12400_STAT_" + code + "_TEST01_00.verf").toPath()));
        assertEquals(rows, new String(Files.readAllBytes(data.toPath())));
        // The rows are ASCII, so their length in characters equals the data file size in bytes.
        String size = String.format("%-20d", rows.length());
        assertEquals(String.format("%-50s", data.getName()) + size + String.format("%-20d", rowCount) + "TEST01  ",
                check.substring(0, 98));
        assertTrue(check.substring(98, 112).matches("\\d{14}"));
        assertEquals(size + md5 + "\r\n", check.substring(112));
    }

    /** The files of period TEST01 in local.path and in the mis and erp FTP folders. */
    private static List<File> testFiles() {
        List<File> found = new ArrayList<File>();
        for (String key : new String[] {"local.path", "mis.path", "erp.path"}) {
            // listFiles returns null when the folder is missing or unreadable, which the null
            // check skips.
            File[] files = new File(PropertiesUtils.getProperty(key)).listFiles((dir, name) -> name.contains("_TEST01_"));
            if (files != null) {
                found.addAll(Arrays.asList(files));
            }
        }
        return found;
    }

    private static GpDao connect() throws Exception {
        GpDao gpDao = new GpDao();
        gpDao.getConnection(PropertiesUtils.getProperty("url"), PropertiesUtils.getProperty("username"),
                PropertiesUtils.getProperty("password"));
        return gpDao;
    }
}
