/*
 * Creates a file, writes to it and checks it on close. The constructor creates the file if absent,
 * openFile truncates it and keeps the stream, and free must follow to close that stream. Free
 * deletes the file and throws when it ended up empty or the caller passes error true, and only a
 * clean, non-empty close sets origFileWriten.
 */
package com.lanbelor.util.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FLWriter
{
  private File origFile;
  private OutputStream out;
  private boolean origFileWriten = false;
  private boolean origFileCreated = false;

  public FLWriter(File flDir, String name)
    throws Exception
  {
    this.origFile = new File(flDir, name);
    // createNewFile gives false if the file already existed, which instanceExists then reports as
    // true.
    this.origFileCreated = this.origFile.createNewFile();
  }

  public FLWriter(File file)
    throws Exception
  {
    this.origFile = file;
    this.origFileCreated = this.origFile.createNewFile();
  }

  public boolean instanceExists()
    throws Exception
  {
    return !this.origFileCreated;
  }

  public OutputStream openFile()
    throws Exception
  {
    this.out = new FileOutputStream(this.origFile);
    return this.out;
  }

  public void free()
    throws Exception
  {
    // Closes the stream kept by openFile; if openFile was never called it is null, and free
    // throws.
    free(this.out, false);
  }

  public void free(OutputStream out, boolean error)
    throws Exception
  {
    if (out == null) {
      throw new Exception("can not free file " + this.origFile.getAbsolutePath() + "...... outPutStream is null !!!!");
    }
    try
    {
      out.close();
    } catch (Exception e) {
      throw new Exception("error closing origFile output >" + this.origFile.getAbsolutePath());
    }

    // This runs before the error flag is checked, so an empty file always throws this message.
    if (this.origFile.length() == 0L) {
      System.out.println("tmpWriteFile length 0 ... delete origFile >" + this.origFile.delete());

      throw new Exception("tmpWriteFile length 0 ... delete origFile ..." + this.origFile.getAbsolutePath());
    }

    if (error) {
      System.out.println("error occurred delete origFile >" + this.origFile.delete());

      throw new Exception("error occurred ... delete origFile  ..." + this.origFile.getAbsolutePath());
    }

    this.origFileWriten = true;
  }

  public boolean isOrigFileWriten() {
    return this.origFileWriten;
  }

  public File getOrigFile()
  {
    return this.origFile;
  }
}
