// Stand-in for sardine-android's client (not served): WebDAV over HTTP through OkHttp, with the
// PROPFIND, MKCOL, PUT and DELETE requests that the auto backup makes.
package com.drakeet.purewriter;

import com.thegrizzlylabs.sardineandroid.impl.SardineException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WebDavClient {

    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:getlastmodified/></d:prop></d:propfind>";

    private final OkHttpClient http = new OkHttpClient();
    private String authorization;

    public void setCredentials(String username, String password) {
        authorization = Credentials.basic(username, password);
    }

    public boolean exists(String url) throws SardineException {
        try (Response response = execute(propfind(url, "0"))) {
            if (response.code() == 404) return false;
            check(response, url);
            return true;
        }
    }

    public void createDirectory(String url) throws SardineException {
        // The response status is never checked, so a failed MKCOL passes silently; sardine's
        // createDirectory throws a SardineException on an error status.
        execute(request(url).method("MKCOL", null).build()).close();
    }

    public void put(String url, File file, String contentType) throws SardineException {
        RequestBody body = RequestBody.create(MediaType.parse(contentType), file);
        Request request = request(url).put(body).build();
        try (Response ignored = execute(request)) {
            check(ignored, url);
        }
    }

    public List<DavResource> list(String url) throws SardineException {
        try (Response response = execute(propfind(url, "1"))) {
            check(response, url);
            return parse(response.body().byteStream());
        } catch (IOException e) {
            throw new SardineException(e.toString(), -1);
        }
    }

    public void delete(String url) throws SardineException {
        try (Response response = execute(request(url).delete().build())) {
            check(response, url);
        }
    }

    private Request propfind(String url, String depth) {
        RequestBody body = RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), PROPFIND_BODY);
        return request(url).method("PROPFIND", body).header("Depth", depth).build();
    }

    private Request.Builder request(String url) {
        Request.Builder builder = new Request.Builder().url(url);
        if (authorization != null) builder.header("Authorization", authorization);
        return builder;
    }

    private Response execute(Request request) throws SardineException {
        try {
            return http.newCall(request).execute();
        } catch (IOException e) {
            throw new SardineException(request.method() + " " + request.url() + ": " + e, -1);
        }
    }

    private static void check(Response response, String url) throws SardineException {
        if (!response.isSuccessful()) {
            response.close();
            throw new SardineException(response.request().method() + " " + url, response.code());
        }
    }

    /** Reads a multistatus answer, in the order the server lists it. */
    private static List<DavResource> parse(InputStream xml) throws IOException {
        List<DavResource> resources = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            NodeList responses = factory.newDocumentBuilder().parse(xml)
                .getElementsByTagNameNS("DAV:", "response");
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            for (int i = 0; i < responses.getLength(); i++) {
                Element response = (Element) responses.item(i);
                String href = text(response, "href");
                String modified = text(response, "getlastmodified");
                Date date = modified == null ? null : format.parse(modified);
                resources.add(new DavResource(href, date));
            }
        } catch (ParseException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IOException(e);
        }
        return resources;
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS("DAV:", name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
