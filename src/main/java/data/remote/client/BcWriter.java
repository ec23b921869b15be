package data.remote.client;

import android.net.Uri;
import android.util.Log;

import app.session.CertificateStore;
import app.session.SslHelper;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

// ------------------------------------------------------------------------------------------------
// H E A D E R
// ------------------------------------------------------------------------------------------------

// Writes a row as JSON to a BC resource of the web service, or deletes it.

// ------------------------------------------------------------------------------------------------
// C  L  A  S  S
// ------------------------------------------------------------------------------------------------
public class BcWriter
{
  // Name of the BC resource appended to the base address.
  private String bcName;
  private boolean ignoreKeys;
  /**
   * Names of the row columns whose values form the path. Required whenever ignoreKeys is false.
   */
  private ArrayList<String> keys;

  // Base address of the service; the BC name is appended to it.
  private String baseUrl;
  private String credentials;

  private CertificateStore sslProvider;

  // Row contains the key information to update the row we want
  private JsonObject row;


  /**
   * Only "DELETE" sends no body; any other method writes the row as JSON.
   */
  private String httpMethod = "PUT";

  // Constructor
  public BcWriter(CertificateStore sslProvider, String baseUrl, String bcName, String credentials)
  {
    this.bcName = bcName;
    this.baseUrl = baseUrl;
    this.sslProvider = sslProvider;
    this.credentials = credentials;

    this.ignoreKeys = false;

  }


  // If true the key values are not added to the path; "/IgnoreKeys" is appended instead.
  public void setIgnoreKeys(boolean ignoreKeys) {
    this.ignoreKeys = ignoreKeys;
  }

  /**
   * Restores the request defaults. bcName, baseUrl, credentials and sslProvider are kept.
   */
  public void reset() {
    this.keys = null;
    this.row = null;
    this.ignoreKeys = false;

    this.httpMethod = "PUT";

  }

  /**
   * Returns the HTTP status, or -1 if the URL is invalid, the body could not be written or an
   * IOException occurred. row must be set before every call, DELETE included, because it is logged
   * first.
   */
  public int write()
  {

    // Response code, or -1 if nothing was sent.
    int result = -1;

    String tmp_url = baseUrl + bcName;

    String url;

    if (this.ignoreKeys != true) {
       url = appendKeyPath(tmp_url);
    }
    else {
      url = tmp_url + "/IgnoreKeys";
    }

    Log.i(BcWriter.class.getName(), "Writing to: " + url);
    Log.i(BcWriter.class.getName(), "DataRow:" + this.row.toString());

    URL uri_url;
    try {
      uri_url = new URI(url).toURL();
    } catch (URISyntaxException | MalformedURLException e) {
      Log.e("BCWriter", "Failed to create a valid URL object: " + url);
      return -1;
    }

    HttpsURLConnection hconn = null;
    HttpURLConnection huconn = null;
    try {

      if (SslHelper.isHttpsUrl(url)) {
        hconn = (HttpsURLConnection) uri_url.openConnection();
      } else {
        huconn = (HttpURLConnection) uri_url.openConnection();
      }

      if (hconn != null) {
        // Setup the request
        hconn.setRequestMethod(this.httpMethod);
        hconn.setDoOutput(true);

        hconn.setRequestProperty("Accept", "application/json");
        hconn.setRequestProperty("Content-Type", "application/json");

        hconn.setRequestProperty("Authorization", "Basic " + credentials);

        hconn.setSSLSocketFactory(this.sslProvider.createSocketFactory());
      } else {
        huconn.setRequestMethod(this.httpMethod);
        huconn.setDoOutput(true);

        huconn.setRequestProperty("Accept", "application/json");
        huconn.setRequestProperty("Content-Type", "application/json");

        huconn.setRequestProperty("Authorization", "Basic " + credentials);
      }

      // DELETE reads the status without writing a body.
      if (this.httpMethod.equals("DELETE")){

        if (hconn != null)
          result = hconn.getResponseCode();
        else
          result = huconn.getResponseCode();

      }
      else {

        boolean success;
        if (hconn != null) {
          // The status is read only after the whole body has been written; otherwise result stays
          // -1.
          success = writeContent(hconn.getOutputStream(), this.row.toString(), true);

          if (success) {
            result = hconn.getResponseCode();
          }


        } else {
          success = writeContent(huconn.getOutputStream(), this.row.toString(), true);

          if (success) {
            result = huconn.getResponseCode();
          }

        }

      }

    } catch (IOException e) {
      Log.e("BCReader", "Failed to write the content: " + url);
    }

    if (huconn != null) {
      huconn.disconnect();
    }

    if (hconn != null) {
      hconn.disconnect();
    }

    return result;
  }


  // Writes the content to the stream. On failure the writer and, if asked, the stream are closed.
  private boolean writeContent(OutputStream oStream, String content, boolean flushClose)
  {
    OutputStreamWriter dos = null;

    try
    {
      dos = new OutputStreamWriter(oStream);

      dos.write(content);
      dos.flush();
      // Closing the writer also closes the underlying stream, so flushClose only matters on the
      // failure path.
      dos.close();

      return true;
    }
    catch (IOException e)
    {
      if (dos != null) { try { dos.close(); } catch (IOException ignore) {}}

      if (flushClose) { try { oStream.close(); } catch (IOException ignore) {}}

      return false;
    }
  }


  public void setBcName(String name) {
    this.bcName = name;
  }

  // "DELETE" deletes the row named by the key path; reset() goes back to "PUT".
  public void setHttpMethod(String httpMethod) {
    this.httpMethod = httpMethod;
  }

  public void setRow(JsonObject row) {
    this.row = row;
  }

  public void setKeys(ArrayList<String> keys) {
    this.keys = keys;
  }

  public JsonObject getRow() {
    return this.row;
  }

  public void addKey(String key) {
    if (this.keys == null)
      this.keys = new ArrayList<String>();

    this.keys.add(key);
  }

  /**
   * Each key's value from row is Uri-encoded and added as its own path segment. For example, keys
   * [id] with value "A/1" give "/A%2F1". An empty key list leaves the URL unchanged.
   */
  private String appendKeyPath(String url) {

    StringBuilder cparams = new StringBuilder();

    for (int x = 0; x < this.keys.size(); x++) {

      String key = this.keys.get(x);

      String val = this.row.get(key).getAsString();
      val = Uri.encode(val);

      cparams.append("/" + val);

    }

    url += cparams.toString();
    return url;
  }


} // EOF
