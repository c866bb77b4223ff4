/*
 * Helpers that turn a SOAP message into printable text and write a directory's files into a zip
 * stream, with entry names relative to that directory.
 */
package com.melvitro.archive.util;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.soap.util.SoapMessagePrinter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class ArchiveUtil
{

   public static String soapToString(SOAPMessage soap_message, String header_type) throws IOException, SOAPException
   {
      // A null message gives the literal text "soap_message" instead of an exception.
      if (soap_message == null)
      {
         return "soap_message";
      }
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      SoapMessagePrinter.getInstance().printMessage(soap_message, header_type, log);
      // The printed bytes are decoded with the platform default charset.
      return new String(log.toByteArray());
   }

   public static String soapToString(SOAPMessage soap) throws Exception
   {
      return soapToString(soap, "soapToString");
   }

   /**
    * Closing the zip in finally also closes the caller's stream, even when adding files fails.
    */
   public static void zipDir(File dir, OutputStream out) throws Exception
   {
      ZipOutputStream zip = new ZipOutputStream(out);
      try
      {
         addDirToZip(dir, zip);
      }
      finally
      {
         zip.close();
      }
   }

   public static void zipDir(File dir, File zipFile) throws Exception
   {
      ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
      try
      {
         addDirToZip(dir, zip);
      }
      finally
      {
         zip.close();
      }
   }

   /**
    * Adds each file of the list built for dir, fails on any directory it finds and returns the sum
    * of the uncompressed file lengths; the zip is left open for the caller.
    */
   public static long addDirToZip(File dir, ZipOutputStream zip)
         throws Exception
   {
      // Prefix stripped from each absolute path; with dir /data/x and file /data/x/sub/a.txt the
      // entry becomes sub/a.txt.
      String rpc = dir.getAbsolutePath()+File.separatorChar;
      ArrayList<File> list = new ArrayList<File>();
      list = FileSystemUtil.convertDirToList(dir, list, false);
      long oldSize = 0;
      for (int j = 0; j < list.size(); j++)
      {
         File f = list.get(j);
         if (f.isDirectory())
            throw new Exception("FOUND dir in dir - unable to ZIP");
         oldSize += f.length();
         FileInputStream in = new FileInputStream(f);
         try
         {
            // entry name is the path relative to dir
            String entry = f.getAbsolutePath().replace(rpc, "");
            zip.putNextEntry(new ZipEntry(entry));
            FileSystemUtil.copyInOut(in, zip);
         }
         finally
         {
            in.close();
         }
      }
      return oldSize;
   }

}
