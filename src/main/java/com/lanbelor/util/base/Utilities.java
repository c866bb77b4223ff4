/*
 * Static helpers for SQL exception text, hex ids, boolean conversion, memory figures, directory
 * listing and deletion, gzip and splitting. The GUID code shares a cached host part and the hex
 * formatting. The deletion methods pass one DeleteInfo through their recursion to collect files
 * that could not be removed.
 */
package com.lanbelor.util.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Utilities
{
  public static String CreateSQLExceptionString(SQLException ex)
  {
    StringBuffer sb = new StringBuffer();
    // Walks the getNextException chain, adding message, SQL state and vendor code as three lines
    // per exception; null input gives an empty string.
    while (ex != null) {
      sb.append(ex.toString() + "\n");
      sb.append("SQL-State:" + ex.getSQLState() + "\n");
      sb.append("ErrorCode:" + ex.getErrorCode() + "\n");
      ex = ex.getNextException();
    }
    return sb.toString();
  }

  public static Date CreateActDateTime()
  {
    Calendar today = Calendar.getInstance();
    return today.getTime();
  }

  public static String getMd5String(byte[] md5)
  {
    // Only 16-byte digests are accepted; each byte becomes two lower-case hex digits, 32 in all.
    if (md5.length != 16) {
      throw new IllegalArgumentException("md5.length=" + md5.length);
    }
    char[] md5Hex = new char[32];
    for (int i = 0; i < md5.length; i++) {
      // Masking after the shift drops sign extension: byte 0xAB (-85) shifts to -6, masks to 10
      // and prints 'a', and its low nibble prints 'b'.
      md5Hex[(i << 1)] = Character.forDigit(md5[i] >> 4 & 0xF, 16);

      md5Hex[((i << 1) + 1)] = Character.forDigit(md5[i] & 0xF, 16);
    }

    return new String(md5Hex);
  }

  public static byte[] CompressByteArray(byte[] input)
    throws Exception
  {
    // Null input and input shorter than two bytes are returned as is; UncompressByteArray applies
    // the same rule, so such input round-trips.
    if ((input == null) || (input.length < 2)) return input;

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    GZIPOutputStream gzipout = new GZIPOutputStream(bos);

    gzipout.write(input, 0, input.length);
    gzipout.finish();

    byte[] out = bos.toByteArray();

    return out;
  }

  private static final SecureRandom seeder = new SecureRandom();
  /**
   * Hex host part of generated ids, filled on the first successful lookup and reused after that.
   */
  private static String hexServerIP = null;

  /**
   * Builds a 32 hex digit id from the current time, the local IP address,
   * the identity hash of the given object and a random number.
   */
  public static final String generateGUID(Object o)
  {
    StringBuffer tmpBuffer = new StringBuffer(16);
    if (hexServerIP == null) {
      InetAddress localInetAddress = null;
      try {
        localInetAddress = InetAddress.getLocalHost();
      }
      catch (UnknownHostException uhe) {
        System.err.println("PatientEBUtil: Could not get the local IP address using InetAddress.getLocalHost()!");

        uhe.printStackTrace();
        // No id is made when the local host cannot be resolved; the cache stays empty, so the next
        // call tries again.
        return null;
      }
      byte[] serverIP = localInetAddress.getAddress();
      // getInt packs the first four address bytes big-endian, e.g. bytes {1,2,3,4} give
      // "01020304".
      hexServerIP = hexFormat(getInt(serverIP), 8);
    }

    String hashcode = hexFormat(System.identityHashCode(o), 8);

    tmpBuffer.append(hexServerIP);
    tmpBuffer.append(hashcode);

    long timeNow = System.currentTimeMillis();
    // Keeps only the low 32 bits of the millisecond clock, so this block repeats about every 49.7
    // days.
    int timeLow = (int)timeNow & 0xFFFFFFFF;
    int node = seeder.nextInt();

    // The id is built as time, host, identity hash and random number: four 8-digit hex blocks, 32
    // characters.
    StringBuffer guid = new StringBuffer(32);
    guid.append(hexFormat(timeLow, 8));
    guid.append(tmpBuffer.toString());
    guid.append(hexFormat(node, 8));

    return guid.toString();
  }

  /**
   * Newly created instances, returned by the getBigBoolean methods unless a Boolean is passed in,
   * which is returned unchanged.
   */
  public static final Boolean TRUE = new Boolean(true);
  public static final Boolean FALSE = new Boolean(false);
  private static final String WIN_ID = "Windows";

  public static Boolean getBigBoolean(int i)
  {
    return toBoolean(i) ? TRUE : FALSE;
  }

  public static Boolean getBigBoolean01(Object obj)
  {
    if ((obj instanceof Boolean)) {
      return (Boolean)obj;
    }
    return toBoolean01(obj) ? TRUE : FALSE;
  }

  public static Boolean getBigBooleanTrueFalse(Object obj)
  {
    if ((obj instanceof Boolean)) {
      return (Boolean)obj;
    }
    return toBooleanTrueFalse(obj) ? TRUE : FALSE;
  }

  public static Boolean getBigBoolean(boolean bool)
  {
    return bool ? TRUE : FALSE;
  }

  public static int getIntBoolean(boolean bool)
  {
    return bool ? 1 : 0;
  }

  public static int getIntBoolean01(Object obj)
  {
    return toBoolean01(obj) ? 1 : 0;
  }

  public static boolean toBooleanTrueFalse(Object obj)
  {
    if ((obj instanceof Boolean)) {
      return ((Boolean)obj).booleanValue();
    }
    // Only a Boolean or the exact String "true" counts; "TRUE", other types and null give false.
    return (obj != null) && (obj.equals("true"));
  }

  public static boolean toBoolean01(Object obj) {
    if ((obj instanceof Boolean)) {
      return ((Boolean)obj).booleanValue();
    }
    // Only a Boolean or the String "1" counts; an Integer 1 is not equal to "1" and gives false.
    return (obj != null) && (obj.equals("1"));
  }

  public static boolean toBoolean(int i) {
    // Only 1 is true; 0, 2 and negative values are false.
    return i == 1;
  }

  public static long usedMemory()
  {
    Runtime run = Runtime.getRuntime();
    return run.totalMemory() - run.freeMemory();
  }

  public static String usedMemoryToString()
  {
    Runtime run = Runtime.getRuntime();
    long used = run.totalMemory() - run.freeMemory();
    // The bracketed figure is used bytes in whole mebibytes by integer division, e.g. 5,767,168
    // bytes shows 5.
    return "\r\n-------------- usedMemory --------------\r\n----usedMemory  > " + used + "  (" + used / 1024L / 1024L + ")" + "\r\n----totalMemory > " + run.totalMemory() + "" + "\r\n----freeMemory  > " + run.freeMemory() + "" + "\r\n----maxMemory   > " + run.maxMemory() + "" + "\r\n---------------------------------------\r\n";
  }

  private static String hexFormat(int i, int j)
  {
    String s = Integer.toHexString(i);
    // Left-pads toHexString to j digits, e.g. hexFormat(255, 8) gives "000000ff"; a negative int
    // is already 8 digits, so -1 gives "ffffffff".
    return padHex(s, j) + s;
  }

  private static String padHex(String s, int i) {
    StringBuffer tmpBuffer = new StringBuffer();
    if (s.length() < i) {
      for (int j = 0; j < i - s.length(); j++)
        tmpBuffer.append('0');
    }
    return tmpBuffer.toString();
  }

  private static int getInt(byte[] bytes) {
    int i = 0;
    int j = 24;
    int k = 0;

    while (j >= 0) {
      // Masks each of bytes 0 to 3 to 0..255 before shifting it into bits 31..24, 23..16, 15..8
      // and 7..0.
      int l = bytes[k] & 255;
      i += (l << j);
      j -= 8;
      k++;
    }
    return i;
  }

  public static boolean isWindowsPlatform()
  {
    String os = System.getProperty("os.name");

    if ((os != null) && (os.startsWith("Windows"))) {
      return true;
    }
    return false;
  }

  public static ArrayList convertDirToList(File dir, ArrayList list)
  {
    // A non-directory is added itself; directories are descended but never added, giving a flat
    // file list in the same list object.
    if (!dir.isDirectory()) {
      list.add(dir);
      return list;
    }
    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++) {
      File f = files[i];
      if (f.isDirectory())
        convertDirToList(f, list);
      else {
        list.add(f);
      }
    }
    return list;
  }

  public static ArrayList getEmptyDirs(File dir, ArrayList list)
  {
    // Checks direct children only, so a directory that holds nothing but empty directories is not
    // reported.
    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++) {
      File f = files[i];
      if ((f.isDirectory()) && (f.listFiles().length == 0)) {
        list.add(f);
      }
    }
    return list;
  }

  public static HashMap convertDirToMap(File dir, HashMap map, boolean addDirs)
  {
    // A missing directory returns a new empty map, not the one passed in.
    if (!dir.exists()) return new HashMap();
    return convertDirToMap(dir, dir, map, addDirs);
  }

  private static HashMap convertDirToMap(File baseDir, File dir, HashMap map, boolean addDirs) {
    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++) {
      File f = files[i];
      String path = baseDir.getAbsolutePath();
      String ff = f.getAbsolutePath();
      // The key is the absolute path with the base path cut off, e.g. base /data and file
      // /data/a/b.txt give "/a/b.txt".
      String key = ff.substring(ff.indexOf(path) + path.length(), ff.length());

      if (f.isDirectory()) {
        if (addDirs) map.put(key, f);
        convertDirToMap(baseDir, f, map, addDirs);
      } else {
        map.put(key, f);
      }
    }
    return map;
  }

  public static DeleteInfo deleteAllFilesAndParentsIfEmpty(File dir)
  {
    DeleteInfo deleteInfo = new DeleteInfo();

    // Contents are removed first, because File.delete only removes a directory once it is empty.
    deleteAllFromDir(dir, deleteInfo);

    // Then removes dir and each parent that becomes empty, stopping at the first parent that is
    // not empty.
    deleteDirAndParentsDirsIfEmpty(dir, deleteInfo);

    return deleteInfo;
  }

  public static DeleteInfo deleteAllFilesAndDirIfEmpty(File dir)
  {
    DeleteInfo deleteInfo = new DeleteInfo();
    deleteAllFromDir(dir, deleteInfo);
    dir.delete();
    return deleteInfo;
  }

  public static DeleteInfo deleteDirAndParentsDirsIfEmpty(File dir, DeleteInfo deleteInfo)
  {
    if (deleteInfo == null) deleteInfo = new DeleteInfo();

    // listFiles returns null for a non-directory or an unreadable one, which ends the walk upward.
    if (dir.listFiles() == null) {
      return deleteInfo;
    }

    if (dir.listFiles().length == 0) {
      File parentDir = dir.getParentFile();
      dir.delete();
      deleteDirAndParentsDirsIfEmpty(parentDir, deleteInfo);
    }
    return deleteInfo;
  }

  public static DeleteInfo deleteAllFromDir(File dir, DeleteInfo deleteInfo)
  {
    if (deleteInfo == null) deleteInfo = new DeleteInfo();

    File[] files = dir.listFiles();
    if (files == null) {
      return deleteInfo;
    }

    for (int i = 0; i < files.length; i++) {
      deleteFileOrDir(files[i], deleteInfo);
    }
    return deleteInfo;
  }

  private static void deleteFileOrDir(File f, DeleteInfo deleteInfo)
  {
    if (deleteInfo == null) deleteInfo = new DeleteInfo();

    // Directories are emptied before deletion and are never recorded; only files that still exist
    // after a failed delete go into DeleteInfo.
    if (f.isDirectory()) {
      if (f.listFiles().length > 0)
        deleteAllFromDir(f, deleteInfo);
      f.delete();
    } else if ((!f.delete()) && 
      (f.exists()))
      deleteInfo.getUndeletableFiles().add(f);
  }

  public static byte[] UncompressByteArray(byte[] input)
    throws Exception
  {
    // Same passthrough for input under two bytes as CompressByteArray; any other input must be
    // gzip data, or GZIPInputStream throws.
    if ((input == null) || (input.length < 2)) return input;

    ByteArrayInputStream bis = new ByteArrayInputStream(input);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    GZIPInputStream gzipin = new GZIPInputStream(bis);

    byte[] buf = new byte[1024];
    int len = 0;

    while ((len = gzipin.read(buf, 0, buf.length)) > 0) {
      bos.write(buf, 0, len);
    }
    gzipin.close();
    bos.close();

    return bos.toByteArray();
  }

  public static ArrayList mapToList(HashMap map)
  {
    ArrayList list = new ArrayList();
    Iterator it = map.keySet().iterator();
    while (it.hasNext()) {
      // Values come in the HashMap's key iteration order, which is unspecified, and the keys are
      // dropped.
      list.add(map.get(it.next()));
    }
    return list;
  }

  private static final String[] defStringArray = new String[0];

  /**
   * Splits on every delimiter and keeps empty parts: "a,,b" gives "a", "", "b". Null gives null,
   * "" gives an empty array, and a string without the delimiter gives a one-element array.
   */
  public static String[] splitString(String s, char delim)
  {
    if (s == null) {
      return null;
    }

    if (s.length() == 0) {
      return defStringArray;
    }

    int i = 0;
    int l = 0;
    int r = -1;

    int r0 = s.indexOf(delim);
    if (r0 == -1) {
      return new String[] { s };
    }

    l = r0;
    // Two parts once one delimiter is found, then the loop adds one per further delimiter; for
    // "a,b,c", r0 is 1, another is found at 3, so i is 3.
    i = 2;
    r = l;

    // first pass counts the parts, second pass fills them in
    while ((r = s.indexOf(delim, l = r + 1)) != -1) i++;

    String[] retval = new String[i];

    l = 0;
    i = 0;
    r = r0;
    do
    {
      retval[(i++)] = s.substring(l, r);
    }
    while ((r = s.indexOf(delim, l = r + 1)) != -1);

    // Text after the last delimiter is the final part, which is empty when s ends with the
    // delimiter.
    retval[i] = s.substring(l);

    return retval;
  }

  public static byte[] getFile(File file)
    throws Exception
  {
    if (!file.exists()) {
      throw new Exception("TMedUtil getFile file not found >" + file.getAbsolutePath());
    }

    FileInputStream in = new FileInputStream(file);
    byte[] b = null;
    try
    {
      b = new byte[(int)file.length()];
      in.read(b);
    } finally {
      in.close();
    }

    return b;
  }

  public static void writeFile(File file, byte[] b)
    throws Exception
  {
    File parent = file.getParentFile();
    // Missing parent directories are created first; an existing file is overwritten.
    if (parent != null) parent.mkdirs();
    FileOutputStream in = new FileOutputStream(file);
    try
    {
      in.write(b);
    } finally {
      in.close();
    }
  }

  public InputStream getResourceInputStream(String resource)
    throws Exception
  {
    // Loads through this class's loader, so names are classpath paths without a leading slash; a
    // missing resource yields null.
    System.out.println("try to load " + resource);
    return getClass().getClassLoader().getResourceAsStream(resource);
  }

  public byte[] readResource(String resource)
    throws Exception
  {
    InputStream input = getResourceInputStream(resource);
    byte[] b = null;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int len;
    while ((len = input.read(buf)) != -1) {
      bos.write(buf, 0, len);
    }
    b = bos.toByteArray();
    return b;
  }

  public static String stringArrayToString(String[] stA)
  {
    if (stA == null) {
      return "null";
    }
    String s = "";

    for (int i = 0; i < stA.length; i++) {
      // Every element is followed by a comma, including the last: {"a","b"} gives "a,b,", an empty
      // array gives "" and null gives the text "null".
      s += stA[i] + ",";
    }

    return s;
  }
}
