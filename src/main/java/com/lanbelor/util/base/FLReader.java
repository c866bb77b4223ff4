/*
 * Opens a file either as a plain byte stream or as an image-input stream, and turns any open
 * failure into a generic exception that names the file's absolute path.
 */
package com.lanbelor.util.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.imageio.stream.FileImageInputStream;

public class FLReader
{
  public InputStream openInput(File f)
    throws Exception
  {
    InputStream in = null;
    try {
      in = new FileInputStream(f);
    }
    catch (Exception e)
    {
      throw new Exception("FLReader.openFile: create FileInput  file >" + f.getAbsolutePath());
    }

    return in;
  }

  /**
   * The stream is returned open and never closed here, so the caller owns it and must close it.
   */
  public FileImageInputStream openFileImageInput(File f)
    throws Exception
  {
    FileImageInputStream in = null;
    try {
      in = new FileImageInputStream(f);
    }
    catch (Exception e)
    {
      throw new Exception("FLReader.openFile: create FileInput  file >" + f.getAbsolutePath());
    }

    return in;
  }
}
