/*
 * Builds a GET address from a base URL and a resource name, sends it over HTTPS or plain HTTP with
 * Basic authorization, and returns the response body as one string. Callers configure the reader
 * first with addQueryParam, addField or setFields, then call read. read adds the query string
 * first and the field selection second, and that order decides which of the two opens with "?".
 * getResponseCode reports the status of the last read, or -1 when no status was received. Failures
 * are logged and return an empty string instead of throwing.
 */
package data.remote.client;

import android.net.Uri;
import android.util.Log;

import app.session.CertificateStore;
import app.session.SslHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

// ------------------------------------------------------------------------------------------------
// H E A D E R
// ------------------------------------------------------------------------------------------------

// Reads a BC resource as JSON from the web service, with optional query parameters and
// field selection.





// ------------------------------------------------------------------------------------------------
// C  L  A  S  S
// ------------------------------------------------------------------------------------------------
public class BcReader
{
  // ------------------------------------------------------------------------------------------------
  // M E M B E R S
  // ------------------------------------------------------------------------------------------------
  private CertificateStore sslProvider;

  private String bcName;

  // Base address of the service; the BC name is appended to it.
  private String baseUrl;

  private HashMap<String, String> queryParams;

  private String credentials;
  private int responseCode;

  // If true only the /_meta resource of the BC is read.
  private boolean metaOnly;

  private ArrayList<String> filters;

  // ------------------------------------------------------------------------------------------------
  // M E T H O D S
  // ------------------------------------------------------------------------------------------------

  // Constructor
  public BcReader(CertificateStore sslProvider, String baseUrl, String bcName, String credentials)
  {
    this.bcName = bcName;
    this.baseUrl = baseUrl;
    this.sslProvider = sslProvider;
    this.credentials = credentials;
    queryParams = new HashMap<String, String>();
  }

  /**
   * Concatenates the lines with their line breaks dropped, so a body "{\n\"a\":1\n}" comes back as
   * "{\"a\":1}". On a read error any text already read is discarded and "" is returned.
   */
  private String readStream(InputStream in, boolean close)
  {

    StringBuilder sb = new StringBuilder();

    BufferedReader rd = new BufferedReader(new InputStreamReader(in));
    try
    {

      String line;

      while ((line = rd.readLine()) != null) {
        sb.append(line);
      }
    }
    catch (IOException e)
    {
      try
      {
        rd.close();
      }
      catch (IOException ignored) {}

      return "";
    }


    try { rd.close(); }              catch (Exception ignored) {}
    try { if (close) in.close(); }   catch (Exception ignored) {}

    return sb.toString();
  }

  private String appendQuery(String url)
  {

    if (queryParams.isEmpty())
      return url;

    StringBuilder cparams = new StringBuilder();

    Iterator<Map.Entry<String, String>> it = queryParams.entrySet().iterator();
    while (it.hasNext())
    {

      Map.Entry<String, String> pairs = it.next();
      String key = pairs.getKey();
      String value = pairs.getValue();

      value = Uri.encode(value);

      cparams.append(key + "=" + value);

      if (it.hasNext())
        cparams.append( "&" );
    }

    if (url.contains("?"))
      url += "&" + cparams.toString();
    else
      url += "?" + cparams.toString();

    return url;
  }


  public String read()
  {

    // Return Value.
    String entityJson = "";

    String tmp_url = baseUrl + bcName;

    String url;

    if (this.metaOnly == true) {
      url = tmp_url + "/_meta";
    }
    else {
      url = appendQuery(tmp_url);
      url = appendFieldSelection(url);
    }

    Log.i("BCReader", "Using BC: " + bcName);
    Log.i("BCReader", "URL: " + url);

    URL uri_url;
    try {
      uri_url = new URI(url).toURL();
    } catch (IllegalArgumentException | URISyntaxException | MalformedURLException e) {
      Log.d("BCReader", "Failed to create a valid URL object: " + url);
      return "";
    }

    // Reset before connecting, so a failure before any status arrives leaves -1 instead of the
    // previous call's code.
    this.responseCode = -1;

    HttpsURLConnection hconn = null;
    HttpURLConnection huconn = null;
    try {

      // The helper's check of the URL picks the connection type, which keeps the
      // HttpsURLConnection cast valid. Only the HTTPS branch gets a socket factory from the
      // certificate store.
      if (SslHelper.isHttpsUrl(url)) {
        hconn = (HttpsURLConnection) uri_url.openConnection();
      } else {
        huconn = (HttpURLConnection) uri_url.openConnection();
      }

      if (hconn != null) {
        // Setup HTTP GET request
        hconn.setRequestMethod("GET");
        hconn.setRequestProperty("Accept", "application/json");
        hconn.setRequestProperty("Authorization", "Basic " + credentials);
        hconn.setSSLSocketFactory(sslProvider.createSocketFactory());
        hconn.setConnectTimeout(5000);
      } else {
        huconn.setRequestMethod("GET");
        huconn.setRequestProperty("Accept", "application/json");
        huconn.setRequestProperty("Authorization", "Basic " + credentials);
        huconn.setConnectTimeout(5000);
      }


      InputStream in;

      if (hconn != null) {
        // The status is stored before getInputStream is called. For error statuses
        // HttpURLConnection's getInputStream throws IOException, so the code is kept while the
        // returned body stays "".
        this.responseCode = hconn.getResponseCode();
        in = hconn.getInputStream();
      } else {
        this.responseCode = huconn.getResponseCode();
        in = huconn.getInputStream();
      }

      entityJson = readStream(in, true);

    } catch (IOException e) {
      Log.e("BCReader", "Failed to read the content: " + url);
      Log.e("BCReader", "Error: " + e.toString());
    }

    // Runs on both the success and the failure path, and only one of the two connections can be
    // non-null.
    if (huconn != null) {
      huconn.disconnect();
    }

    if (hconn != null) {
      hconn.disconnect();
    }

    return entityJson;

  }

  public void setFields(ArrayList<String> fields) {
    filters = fields;
  }

  public void addQueryParam(String key, String val) {
    queryParams.put(key, val);
  }

  /**
   * The list is created on first use. setFields replaces the whole list with the caller's own
   * list, and later addField calls append to that list.
   */
  public void addField(String field) {

    if (this.filters == null)
      this.filters = new ArrayList<String>();

    this.filters.add( field );

  }

  public int getResponseCode() {
    return this.responseCode;
  }

  private String appendFieldSelection(String url) {

      if (filters == null || filters.isEmpty())
        return url;

    StringBuilder cparams = new StringBuilder();
    Iterator<String> it = this.filters.iterator();
    while(it.hasNext()) {

      cparams.append(it.next());

      if (it.hasNext())
          cparams.append(",");

    }

    if (url.contains("?"))
      url += "&" + "_fieldsel=" + cparams.toString();
    else
      url += "?" + "_fieldsel=" + cparams.toString();

    url += "&" + "_scope=";

    return url;
  }


} // EOF
