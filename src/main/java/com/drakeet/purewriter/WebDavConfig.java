/*
 * A singleton that reads the WebDAV settings from the app preferences on every call, so edits
 * apply at once. isEnabled reads through the context passed to it, the other getters through
 * NativeContext's context.
 */
package com.drakeet.purewriter;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;

/**
 * The WebDAV server of the auto backup, as entered in the settings ("webdav", "webdav_server",
 * "webdav_username", "webdav_password"). Backups go to the "PureWriter/" collection under it.
 */
public final class WebDavConfig {

  public static final WebDavConfig instance = new WebDavConfig();

  private WebDavConfig() {
  }

  private static SharedPreferences preferences() {
    return AppPrefs.shared(NativeContext.INSTANCE.getContext());
  }

  public boolean isEnabled(Context context) {
    return AppPrefs.shared(context).getBoolean("webdav", false);
  }

  public String getServerUrl() {
    String url = preferences().getString("webdav_server", "").trim();
    // Adds a trailing slash so that paths resolve beneath the server path: an entry ending in
    // "/dav" becomes "/dav/". An empty entry stays empty.
    return url.isEmpty() || url.endsWith("/") ? url : url + "/";
  }

  public String getUsername() {
    return preferences().getString("webdav_username", "");
  }

  public String getPassword() {
    return preferences().getString("webdav_password", "");
  }

  public String getBackupsUrl() {
    return getServerUrl() + "PureWriter/";
  }

  /** The full URL of a listed resource, whose href is a path on the server. */
  public String backupUrlOf(DavResource resource) {
    // The href is resolved against the server URL, so an absolute path replaces the server's path
    // but keeps its scheme and host. URI.create throws IllegalArgumentException if the stored URL
    // is not a valid URI.
    return URI.create(getServerUrl()).resolve(resource.getHref()).toString();
  }
}
