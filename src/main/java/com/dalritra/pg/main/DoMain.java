/*
 * Exports statistic rows to files and sends them by FTP, driven by three arguments: a type (mis or
 * erp), a period and comma-separated interface codes. PropertiesUtils.init must run first, since
 * every path, credential and FTP setting comes from its properties. For each code,
 * runInterfaceCode queries GpDao, writes a UTF-8 data file, builds a .verf file that describes it,
 * and uploads both using properties prefixed with the type. A local file is deleted only after its
 * own upload succeeds. An exception for one code is printed, and the loop goes on to the next
 * code.
 */
package com.dalritra.pg.main;

import com.dalritra.pg.GpDao;
import com.dalritra.pg.MD5Checksum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class DoMain {

    public static void main(String[] args) {


        PropertiesUtils.init();


        GpDao gpDao = new GpDao();
        // Fewer than three arguments throw ArrayIndexOutOfBoundsException here or below, before
        // any file is written.
        String type = args[0];
        if(!type.equals("mis") && !type.equals("erp")){
            System.out.println("type is not mis or erp.type:"+type);
            return;
        }
        // The uppercased period is used in the query, in both file names and in the check line.
        String period = args[1].toUpperCase();

        // "A,B" runs code A and then code B in order, sharing one GpDao.
        String[] interfaceCodes = args[2].split(",");
        for(String interfaceCode : interfaceCodes){
            runInterfaceCode(type,period,interfaceCode,gpDao);
        }

        gpDao.close();


    }

    public static void runInterfaceCode(String type,String period,String interfaceCode,GpDao gpDao){

        try {
            String localPath = PropertiesUtils.getProperty("local.path");
            File pathFile = new File(localPath);
            if (!pathFile.exists()){
                pathFile.mkdirs();
            }

            Path filePath = Paths
                    .get(localPath, "s_12400_STAT_"+interfaceCode+"_" + period + "_00_001.txt");
            String fileName = filePath.toString();
            // A new connection is opened for every interface code, and getConnection closes the one
            // before it. The one open at the end is closed by main.
            gpDao.getConnection(PropertiesUtils.getProperty("url"),PropertiesUtils.getProperty("username"),PropertiesUtils.getProperty("password"));

            File file = new File(fileName);

            // An earlier file of the same name is removed, so a rerun replaces it.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            FileOutputStream out = new FileOutputStream(file);
            OutputStreamWriter osw = new OutputStreamWriter(out, "UTF-8");

            // If the query throws, the catch below prints it, the empty data file stays and
            // nothing is uploaded for this code.
            List<String> list = gpDao.getSTAT(period, interfaceCode, type);
            for (String str :
                    list) {
                osw.write(str + "\r\n");
            }
            // Flushing before getCheckStr makes file.length() and the MD5 cover every written row.
            osw.flush();


            // Each list entry is one line of the file, so the list size is the row count.
            String checkStr = getCheckStr(file, list.size(), period);
            Path checkFilePath = Paths
                    .get(localPath, "s_12400_STAT_"+interfaceCode+"_" + period + "_00.verf");
            String checkFileName = checkFilePath.toString();
            File checkFile = new File(checkFileName);
            if (checkFile.exists()) {
                checkFile.delete();
            }
            FileOutputStream checkOut = new FileOutputStream(checkFile);
            checkOut.write(checkStr.getBytes());
            checkOut.close();

            out.close();

            InputStream input = new FileInputStream(file);
            String ftpUrl = PropertiesUtils.getProperty(type+".ftpurl");
            String ftpPort = PropertiesUtils.getProperty(type+".port");
            String ftpusername = PropertiesUtils.getProperty(type+".ftpusername");
            String ftppassword = PropertiesUtils.getProperty(type+".ftppassword");
            String path = PropertiesUtils.getProperty(type+".path");
            // A port property that is not a number throws NumberFormatException, which is caught
            // below.
            boolean fileOK = uploadFile(ftpUrl, Integer.valueOf(ftpPort), ftpusername, ftppassword, path, file, input);

            InputStream checkinput = new FileInputStream(checkFile);
            // The check file is sent even when the data file failed, and each file stays in
            // local.path unless its own upload succeeded.
            boolean checkOK = uploadFile(ftpUrl, Integer.valueOf(ftpPort), ftpusername, ftppassword, path, checkFile, checkinput);
            if (fileOK) {
                file.delete();
            } else {
                System.out.println("文件上传失败");
            }
            if (checkOK) {
                checkFile.delete();
            } else {
                System.out.println("校验文件上传失败");
            }

        } catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Builds the fixed-width verification line: name, size, row count, period, timestamp, size and MD5.
     */
    public static String getCheckStr(File file, int listSize,String period) {
        String fileName = file.getName();
        // Pads the name with spaces to 50 characters; a longer name is kept whole, which widens
        // the line.
        for (int i = fileName.length(); i < 50; i++) {
            fileName = fileName + " ";
        }
        String fileLength = String.valueOf(file.length());
        for (int i = fileLength.length(); i < 20; i++) {
            fileLength = fileLength + " ";
        }
        String listSizeStr = String.valueOf(listSize);
        for (int i = listSizeStr.length(); i < 20; i++) {
            listSizeStr = listSizeStr + " ";
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        // Fourteen digits taken from the current local time.
        String dateStr = formatter.format(new Date());
        String day = period;
        // The period is fitted to exactly 8 characters: "P1" gets six trailing spaces, and a
        // 10-character value keeps its first 8.
        if (day.length() < 8) {
            for (int i = day.length(); i < 8; i++) {
                day = day + " ";
            }
        } else if (day.length() > 8) {
            day = day.substring(0, 8);
        }
        System.out.println("-----------["+file.getName());
        String md5 = MD5Checksum.getMD5Checksum(file);
        System.out.println("-----------["+md5);

        for (int i = md5.length(); i < 32; i++) {
            md5 = md5 + " ";
        }
        // The file size is written twice. When no field exceeds its width, the line has
        // 50+20+20+8+14+20+32 = 164 characters before the CRLF.
        return fileName + fileLength + listSizeStr + day + dateStr + fileLength + md5 + "\r\n";
    }

    /**
     * Returns true only when login gave a positive reply, the folder was entered, the server
     * stored the file and no IOException was thrown while storing and logging out.
     */
    public static boolean uploadFile(String url, int port, String username, String password, String path, File file,
                                     InputStream input) {
        boolean success = false;
        FTPClient ftp = new FTPClient();
        try {
            ftp.connect(url, port);
            // Success is judged by the reply code that login leaves, not by its return value.
            ftp.login(username, password);
            int reply = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
                return success;
            }
            // Binary mode, so the server stores the bytes that size and MD5 in the verf file count.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            if (!ftp.changeWorkingDirectory(path)) {
                // The finally block still closes the stream and disconnects on this early return.
                return success;
            }

            boolean stored = ftp.storeFile(file.getName(), input);
            // Closed here after storing, and again in finally, where an IOException from the
            // second close is ignored.
            input.close();
            ftp.logout();
            success = stored;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including both early returns and a caught IOException, so the
            // caller's stream and the FTP connection are released.
            try {
                input.close();
            } catch (IOException ioe) {
            }
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException ioe) {
                }
            }
        }
        return success;


    }
}
