/*
 * Prepares app-private files at startup. initialize first compares the stored version with the
 * current version code. When they differ, or nothing is stored yet, it deletes the certificate and
 * font directories. It then copies cacert.pem from the assets into the certificate directory if
 * the file is missing. The version check writes the new version to version.txt, so the wipe
 * happens once per version change.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import com.fenvoro.lemonade.LemonUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class CertificateInstaller {

  private static final String LOGTAG = CertificateInstaller.class.getCanonicalName();

  public static void initialize(Activity activity) {

    // Deleting here first means installCaCertificate finds no cacert.pem after an upgrade and
    // copies a fresh one from the assets.
    if (isVersionChanged(activity)) {
      LemonUtilities.delete(activity.getDir("certificate", Context.MODE_PRIVATE));
      LemonUtilities.delete(new File(activity.getExternalFilesDir(null), "fonts"));
      LemonUtilities.delete(activity.getDir("fonts", Context.MODE_PRIVATE));
    }
    installCaCertificate(activity);
  }

  private static boolean isVersionChanged(Activity activity) {

    File dir = activity.getDir("version", Context.MODE_PRIVATE);
    File file = new File(dir, "version.txt");
    int version = LemonUtilities.getVersionCode();
    // A missing version.txt counts as a change, so a first run also clears the directories and
    // writes the file.
    boolean changed = true;

    if (file.exists()) {
      InputStream input = null;
      InputStreamReader reader = null;
      BufferedReader buffer = null;

      String cachedVersion = "";
      try {
        input = new FileInputStream(file);
        reader = new InputStreamReader(input);
        buffer = new BufferedReader(reader);
        // Lines are joined with no separator, so a file holding "42" compares equal to version
        // code 42.
        for (String line = buffer.readLine(); line != null; line = buffer.readLine()) {
          cachedVersion += line;
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        LemonUtilities.closeQuietly(reader);
        LemonUtilities.closeQuietly(input);
        LemonUtilities.closeQuietly(buffer);
      }

      // A read error leaves cachedVersion empty or partial; an empty string never equals a version
      // code, so it counts as a change.
      changed = !cachedVersion.equals(String.valueOf(version));
    }

    if (changed) {
      OutputStream output = null;

      try {
        output = new FileOutputStream(file);
        // Written with no newline, which matches how the reader joins lines.
        output.write(String.valueOf(version).getBytes());
        output.close();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        LemonUtilities.closeQuietly(output);
      }
    }

    return changed;
  }

  private static void installCaCertificate(Activity activity) {

    AssetManager assets = activity.getResources().getAssets();
    File dir = activity.getDir("certificate", Context.MODE_PRIVATE);
    // The substring keeps the trailing slash, so a directory path of /a/b/certificate gives /a/b/
    // to setDataDir.
    int lastIdx = dir.getAbsolutePath().lastIndexOf("/");
    LemonUtilities.setDataDir(dir.getAbsolutePath().substring(0, lastIdx + 1));

    File file = new File(dir, "cacert.pem");
    // An existing file is kept, so a new asset is only copied after initialize has deleted the
    // directory on a version change.
    if (!file.exists()) {
      InputStream input = null;
      OutputStream output = null;

      try {
        input = assets.open("cacert.pem");
        output = new FileOutputStream(file);

        byte[] buffer = new byte[1024];
        // Copies in chunks of up to 1024 bytes for as long as the stream reports bytes available.
        while (input.available() > 0) {
          int count = input.read(buffer, 0, 1024);
          if (count > 0) {
            output.write(buffer, 0, count);
          }
        }
        output.close();
      } catch (IOException e) {
        // Removing a partial copy makes the next run see no file and try the copy again.
        file.delete();
        e.printStackTrace();
      } finally {
        LemonUtilities.closeQuietly(input);
        LemonUtilities.closeQuietly(output);
      }
    }
  }
}
