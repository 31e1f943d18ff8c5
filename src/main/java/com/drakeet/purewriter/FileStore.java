/*
 * Resolves relative directory and file names against one root and does all file work there: making
 * directories, copying files in, reading and writing UTF-8 text, saving PNG images, listing and
 * deleting. Methods that write create their directory first. Depending on the method, an IO
 * failure comes back as false, an IOException or an IllegalStateException.
 */
package com.drakeet.purewriter;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Files under one root, the external storage directory; every dir is relative to it, such as
 * "PureWriter/History".
 */
public class FileStore {

  private final File root;

  public FileStore(File root) {
    this.root = root;
  }

  public File getFile(String dir) {
    return new File(root, dir);
  }

  public File getFile(String dir, String name) {
    return new File(getFile(dir), name);
  }

  public boolean exists(String dir) {
    return getFile(dir).exists();
  }

  public boolean exists(String dir, String name) {
    return getFile(dir, name).exists();
  }

  /** Creates the directory when missing, with a ".nomedia" marker if asked; false on failure. */
  public boolean ensureDir(String dir, boolean noMedia) {
    File file = getFile(dir);
    // isDirectory is checked first because mkdirs answers false for a directory that already
    // exists.
    if (!file.isDirectory() && !file.mkdirs()) return false;
    if (noMedia) {
      try {
        // createNewFile answers false when the marker already exists, which is not treated as a
        // failure.
        new File(file, ".nomedia").createNewFile();
      } catch (IOException e) {
        return false;
      }
    }
    return true;
  }

  /** Copies the file into dir under the given name. */
  public void store(File file, String dir, String name) {
    ensureDir(dir, false);
    try {
      // An existing file of the same name is overwritten; the checked IOException is rethrown
      // unchecked.
      Files.copy(file.toPath(), getFile(dir, name).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Deletes a file or a whole directory at the root. */
  public void remove(String name) {
    deleteRecursively(getFile(name));
  }

  private static void deleteRecursively(File file) {
    // Children go first because File.delete fails on a non-empty directory; listFiles gives null
    // for a plain file, which ends the recursion.
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) deleteRecursively(child);
    }
    file.delete();
  }

  public void delete(String dir, String name) {
    getFile(dir, name).delete();
  }

  public Collection<File> listFiles(String dir, FilenameFilter filter) {
    File[] files = getFile(dir).listFiles(filter);
    // A missing or unreadable directory lists as empty rather than null.
    return files == null ? Collections.emptyList() : Arrays.asList(files);
  }

  public List<File> listFiles(String dir) {
    // Copied into an ArrayList because Arrays.asList has a fixed size.
    return new ArrayList<>(listFiles(dir, null));
  }

  public String readText(String dir, String name) throws IOException {
    return new String(Files.readAllBytes(getFile(dir, name).toPath()), StandardCharsets.UTF_8);
  }

  public void writeText(String dir, String name, String text) throws IOException {
    if (!ensureDir(dir, false)) throw new IOException("Can't create " + getFile(dir));
    // Files.write creates the file or truncates an existing one.
    Files.write(getFile(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  public void saveBitmap(String dir, String name, Bitmap bitmap) {
    ensureDir(dir, false);
    try (OutputStream out = new FileOutputStream(getFile(dir, name))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
