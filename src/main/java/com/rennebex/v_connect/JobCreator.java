/*
 * Holds the job currently being filled in as one shared object and turns it into a saved report.
 * saveJobReportToJSONFile calls getJobReportJSONStr. For each entry in resultsArray, that method
 * first re-downloads the related files from the test set through downloadResult, which can stamp
 * job details into the XML or HTML result. It then appends the signature and photos to each HTML
 * file and embeds every file as Base64. The JSON is written under a random file name and a summary
 * map is registered with FileTransfer, while clean resets every field so the next job starts
 * blank.
 */
package com.rennebex.v_connect;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import io.github.lucasfsc.html2pdf.Html2Pdf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JobCreator {

    /**
     * The single instance; all methods here read or write this one object, so fields set through
     * getInstance are seen by every caller.
     */
    private static JobCreator ourInstance = new JobCreator();

    public static JobCreator getInstance() {
        return ourInstance;
    }

    public String jobID;
    public String nodeID;
    public String accountNumber;
    public String address;
    public String comments;
    public ArrayList<JSONObject> resultsArray = new ArrayList<JSONObject>();
    /**
     * Embedded twice in the report: inside each edited HTML page and again as separate strings
     * under "pics".
     */
    public ArrayList<Bitmap> picsArray = new ArrayList<Bitmap>();
    /**
     * May be null. Then no signature block is added to pages, and the report has no "signature"
     * key, since org.json drops a key whose value is put as null.
     */
    public Bitmap signatureBitmap;
    public String email;
    public String id;
    public String jobOwner;
    public String service_description, job_ref;

    /**
     * Strings become empty rather than null, and the signature becomes null. The lists are cleared
     * in place, so anything still holding them sees them emptied.
     */
    public static void clean(){
        ourInstance.jobID = "";
        ourInstance.nodeID = "";
        ourInstance.accountNumber = "";
        ourInstance.address = "";
        ourInstance.comments = "";
        ourInstance.resultsArray.clear();
        ourInstance.picsArray.clear();
        ourInstance.signatureBitmap = null;
        ourInstance.email = "";
        ourInstance.id = "";
        ourInstance.jobOwner = "";
        ourInstance.service_description = "";
        ourInstance.job_ref = "";
    }


    /**
     * Downloads every path in the result's "relatedFileList" from the test set to the same
     * relative path under the external files folder. It returns the last path containing ".html",
     * or null if there is none. Any IOException, including a path outside the folder or an HTTP
     * error status, stops the loop and returns null, leaving earlier files on disk; a missing key
     * also gives null.
     */
    public String downloadResult(JSONObject result, boolean isAdvanceTagging) {
        HttpURLConnection urlConnection = null;
        String htmlFilePath = null;
        try {
            JSONArray jArray = result.getJSONArray("relatedFileList");
            for (int i = 0; i < jArray.length(); i++) {
                String aFileName = jArray.getString(i);
                try {
                    String baseDir = String.valueOf(App.sharedInstance.getExternalFilesDir(null));
                    String filePath = baseDir + aFileName;
                    // Checked before any network call, so a name such as "/../x" is rejected
                    // without being fetched.
                    requireInsideFolder(baseDir, filePath);
                    String testSetIP = FileTransfer.getInstance().getTestSetIP();
                    String urlStr= "http://" + testSetIP + aFileName;
                    URL url=new URL(urlStr);
                    // A status of 400 or above makes getInputStream throw, which ends the whole
                    // download with null.
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    InputStream in = urlConnection.getInputStream();
                    // When several paths match, the last one is returned.
                    if (filePath.contains(".html")){
                        htmlFilePath = filePath;
                    }
                    File aFile = new File(filePath);
                    // createNewFile returns false for an existing file, and FileOutputStream then
                    // truncates it, so a repeat download overwrites the earlier copy.
                    aFile.getParentFile().mkdirs();
                    aFile.createNewFile();
                    OutputStream fileOS = new FileOutputStream(aFile);
                    byte[] byte_arr = new byte[1024];
                    int read_len = 0;
                    // Copies in 1 KB chunks until read signals end of stream with -1.
                    while ((read_len = in.read(byte_arr)) > 0) {
                        fileOS.write(byte_arr,0,read_len);
                    }
                    fileOS.flush();
                    fileOS.close();
                    // The file is written in full and closed first, because the taggers reopen it
                    // from disk, and their output is then written back over it.
                    if (aFile.getName().equals(result.getString("displayName")) && isAdvanceTagging) {

                        // tagAdvancedInfoToXML returns null on any parse failure; the file then
                        // stays as downloaded.
                        String xmlStrWithAdvanceTag = tagAdvancedInfoToXML(aFile);
                        if (xmlStrWithAdvanceTag != null) {
                            OutputStream tagXMLFileOS = new FileOutputStream(aFile);
                            tagXMLFileOS.write(xmlStrWithAdvanceTag.getBytes());
                            tagXMLFileOS.flush();
                            tagXMLFileOS.close();
                        }
                    }
                    else if (aFile.getName().equals(result.getString("displayName") + ".html") && isAdvanceTagging){
                        String htmlStrWithAdvanceTag = tagAdvancedInfoToHTML(aFile);
                        OutputStream tagHtmlFileOS = new FileOutputStream(aFile);
                        tagHtmlFileOS.write(htmlStrWithAdvanceTag.getBytes());
                        tagHtmlFileOS.flush();
                        tagHtmlFileOS.close();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;

        }
        return htmlFilePath;
    }

    /**
     * Parses the file and replaces the root's v300_advinfo children with one new element holding
     * the job and technician fields. When FileTransfer has a current location, it does the same
     * for v300_gpsData. The DOM is serialised to a string and not written here; any exception
     * returns null.
     */
    public String tagAdvancedInfoToXML(File aFile)
    {
        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // keep the parser from resolving external entities where supported
            try {
                // If the factory rejects these features, the exception is printed and parsing goes
                // on with the defaults.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(new FileInputStream(aFile));

            Element rootEle = document.getDocumentElement();
            //remove the existing adv info nodes
            NodeList advInfoNodes = rootEle.getElementsByTagName("v300_advinfo");
            // getElementsByTagName returns a live list that shrinks as each node is removed, so it
            // is walked from the end. Also, removeChild on the root only works for direct children
            // of the root.
            for (int i = advInfoNodes.getLength() - 1; i >= 0; i--) {
                rootEle.removeChild(advInfoNodes.item(i));
            }

            //set the adv info
            Element advElement = document.createElement("v300_advinfo");
            // Values come from the shared job fields as they stand at call time; locator and
            // advtype are always written empty.
            advElement.setAttribute("job_id", this.jobID);
            advElement.setAttribute("location",this.address);
            advElement.setAttribute("comment",this.comments);
            advElement.setAttribute("locator", "");
            advElement.setAttribute("advtype", "");
            advElement.setAttribute("account_id", this.accountNumber);
            advElement.setAttribute("tech_id", FileTransfer.getInstance().deviceInfo.szTechID);
            advElement.setAttribute("tech_name", FileTransfer.getInstance().deviceInfo.TechnicianName);
            advElement.setAttribute("node_id", this.nodeID);
            rootEle.appendChild(advElement);


            // Without a location, existing v300_gpsData nodes are kept rather than removed.
            if (FileTransfer.getInstance().currentLocation != null) {

                //find the gps info node
                NodeList gpsNodes = rootEle.getElementsByTagName("v300_gpsData");
                for (int i = gpsNodes.getLength() - 1; i >= 0; i--) {
                    rootEle.removeChild(gpsNodes.item(i));
                }

                Element gpsDataElement = document.createElement("v300_gpsData");
                gpsDataElement.setAttribute("Latitude", String.valueOf(FileTransfer.getInstance().currentLocation.getLatitude()));
                gpsDataElement.setAttribute("Longitude", String.valueOf(FileTransfer.getInstance().currentLocation.getLongitude()));
                gpsDataElement.setAttribute("Altitude", String.valueOf(FileTransfer.getInstance().currentLocation.getAltitude()));
                rootEle.appendChild(gpsDataElement);
            }

            /* Create string from xml tree */

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Only the declared encoding is set. The caller writes the string with getBytes(),
            // whose default charset on Android is UTF-8, so the declaration and the bytes agree.
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            StringWriter sw = new StringWriter();
            StreamResult sr = new StreamResult(sw);
            DOMSource source = new DOMSource(document);
            transformer.transform(source, sr);
            return sw.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the page and replaces the first block running from the "Advanced Information" anchor
     * to the next "</table>" with a new table. The table holds technician and job rows, plus
     * location rows when a location is known. If that anchor is absent, the same is tried with a
     * "Job Information" anchor; if neither exists, the page comes back unchanged. A read error
     * returns null.
     */
    public String tagAdvancedInfoToHTML(File aFile)
    {
        try {

            StringBuffer sb = new StringBuffer();
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(aFile)));
            String line = null;

            // readLine drops line terminators, so lines are joined end to end, and the last word
            // of one line can run into the first word of the next.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            String htmlString = sb.toString();
            // [\s\S]*? is a lazy any-character run, so the match stops at the first "</table>"
            // after the anchor, not the last one in the page.
            String regularPattern = "<a id=\"v300adv\">Advanced Information</a>[\\s\\S]*?<\\/table>";
            Pattern pattern = Pattern.compile(regularPattern);
            Matcher matcher = pattern.matcher(htmlString);
            boolean hasAdvanceInThisFile = matcher.find();

            if (hasAdvanceInThisFile){
                String tagHTMLStr = "";

                // The anchor is written back with the same id and text, so tagging the page again
                // replaces this table instead of adding a second one.
                tagHTMLStr = tagHTMLStr + "<a id=\"v300adv\">Advanced Information</a> </font>"; //title
                tagHTMLStr += "<br/>"; //need a new line

                tagHTMLStr += "<table border=\"1\"><tbody>"; //table holding the job information

                // Values are concatenated as they are, so a null field shows up as the text
                // "null".
                tagHTMLStr = tagHTMLStr + "<tr> <td> Tech ID </td> <td>" + FileTransfer.getInstance().deviceInfo.szTechID + "</td>  </tr>";

                tagHTMLStr = tagHTMLStr + "<tr> <td> Tech Name </td> <td>" + FileTransfer.getInstance().deviceInfo.TechnicianName + "</td>  </tr>";

                tagHTMLStr = tagHTMLStr + "<tr> <td> Job ID </td> <td>" + jobID + "</td>  </tr>";

                tagHTMLStr = tagHTMLStr + "<tr> <td> Node ID </td> <td>" + nodeID + "</td>  </tr>";

                tagHTMLStr = tagHTMLStr + "<tr> <td> Account Number </td> <td>" + accountNumber + "</td>  </tr>";

                tagHTMLStr = tagHTMLStr + "<tr> <td> Address </td> <td>" + address + "</td>  </tr>";

                tagHTMLStr = tagHTMLStr + "<tr> <td> Comments </td> <td>" + comments + "</td>  </tr>";

                if (FileTransfer.getInstance().currentLocation != null) {
                    tagHTMLStr = tagHTMLStr + "<tr> <td> Latitude </td> <td>" + FileTransfer.getInstance().currentLocation.getLatitude() + "</td>  </tr>";

                    tagHTMLStr = tagHTMLStr + "<tr> <td> Longitude </td> <td>" + FileTransfer.getInstance().currentLocation.getLongitude() + "</td>  </tr>";

                    tagHTMLStr = tagHTMLStr + "<tr> <td> Altitude </td> <td>" + FileTransfer.getInstance().currentLocation.getAltitude() + "</td>  </tr>";
                }

                tagHTMLStr += "</tbody></table>";

                // replaceFirst recompiles the same pattern, so it replaces exactly the block that
                // find matched. quoteReplacement keeps "$" or "\" in job fields from being read as
                // group references.
                htmlString = htmlString.replaceFirst(pattern.pattern(), Matcher.quoteReplacement(tagHTMLStr));

                return htmlString;

            }

            // Reached only when there is no "Advanced Information" block. This branch writes its
            // own title back, so a page keeps the heading it had.
            regularPattern = "<a id=\"v300adv\">Job Information</a>[\\s\\S]*?<\\/table>";
            pattern = Pattern.compile(regularPattern);
            matcher = pattern.matcher(htmlString);
            hasAdvanceInThisFile = matcher.find();

            if (hasAdvanceInThisFile){
                String tagHTMLStr = "";

                tagHTMLStr = tagHTMLStr + "<a id=\"v300adv\">Job Information</a> </font>"; //title
                tagHTMLStr += "<br/>"; //need a new line

                tagHTMLStr += "<table border=\"1\"><tbody>"; //table holding the job information

                tagHTMLStr = tagHTMLStr + "<tr> <td> Tech ID </td> <td>" + FileTransfer.getInstance().deviceInfo.szTechID + "</td>  </tr>";

                tagHTMLStr = tagHTMLStr + "<tr> <td> Tech Name </td> <td>" + FileTransfer.getInstance().deviceInfo.TechnicianName + "</td>  </tr>";

                tagHTMLStr = tagHTMLStr + "<tr> <td> Job ID </td> <td>" + jobID + "</td>  </tr>";

                tagHTMLStr = tagHTMLStr + "<tr> <td> Node ID </td> <td>" + nodeID + "</td>  </tr>";

                tagHTMLStr = tagHTMLStr + "<tr> <td> Account Number </td> <td>" + accountNumber + "</td>  </tr>";

                tagHTMLStr = tagHTMLStr + "<tr> <td> Address </td> <td>" + address + "</td>  </tr>";

                tagHTMLStr = tagHTMLStr + "<tr> <td> Comments </td> <td>" + comments + "</td>  </tr>";

                if (FileTransfer.getInstance().currentLocation != null) {
                    tagHTMLStr = tagHTMLStr + "<tr> <td> Latitude </td> <td>" + FileTransfer.getInstance().currentLocation.getLatitude() + "</td>  </tr>";

                    tagHTMLStr = tagHTMLStr + "<tr> <td> Longitude </td> <td>" + FileTransfer.getInstance().currentLocation.getLongitude() + "</td>  </tr>";

                    tagHTMLStr = tagHTMLStr + "<tr> <td> Altitude </td> <td>" + FileTransfer.getInstance().currentLocation.getAltitude() + "</td>  </tr>";
                }

                tagHTMLStr += "</tbody></table>";

                htmlString = htmlString.replaceFirst(pattern.pattern(), Matcher.quoteReplacement(tagHTMLStr));
            }
            return htmlString;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the report JSON from the top-level job fields, a "results" array, the photos as
     * Base64 strings and the signature. In "results", each related file entry is replaced by an
     * object holding the path and the Base64 contents. Every result is downloaded again first, and
     * that return value is ignored, so a failed download surfaces only if reading a missing file
     * later throws. Any exception returns null.
     */
    public String getJobReportJSONStr(boolean isAdvanceTagging)
    {
        JSONObject jReport = new JSONObject();

        try
        {
            jReport.put("jobID", this.jobID);
            jReport.put("nodeID", this.nodeID);
            jReport.put("accountNumber", this.accountNumber);
            jReport.put("address", this.address);
            jReport.put("comments", this.comments);
            jReport.put("email", this.email);
            jReport.put("id", this.id);

            JSONArray resultsArray = new JSONArray();
            Iterator<JSONObject> refIter = this.resultsArray.iterator();
            while (refIter.hasNext())
            {
                JSONObject aResult = refIter.next();
                downloadResult(aResult, isAdvanceTagging);

                // Copied through its string form, so the file list can be rewritten without
                // altering the entry in this.resultsArray, which saveJobReportToJSONFile later
                // stores as an attached result.
                JSONObject newResult = new JSONObject(aResult.toString());
                JSONArray jArray = newResult.getJSONArray("relatedFileList");
                Boolean isNeedToChangeHtml = false;
                StringBuffer sb = null;
                for (int i = 0; i < jArray.length(); i++) {
                    String aFileName = jArray.getString(i);
                    String baseDir = String.valueOf(App.sharedInstance.getExternalFilesDir(null));
                    String filePath = baseDir + aFileName;
                    // A path outside the folder throws here, which ends the whole report with
                    // null.
                    requireInsideFolder(baseDir, filePath);
                    File aFile = null;
                    // Only pages get the signature and photos; other files are encoded unchanged.
                    if (aFileName.contains(".html")){
                        sb = new StringBuffer();
                        aFile = new File(filePath);
                        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(aFile)));
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        // a page without "</body>" gets one, so the signature and photos go at its end
                        if (sb.indexOf("</body>") < 0) {
                            sb.append("</body>");
                        }

                        // Example: a page ending in "</table></body>", with a signature and two
                        // photos, ends as the table, the signature block, the "Photo" heading,
                        // photo 1, photo 2, then "</body>".
                        if (this.signatureBitmap != null) {
                            String signatureStr = bitmapToBase64(this.signatureBitmap);
                            String htmlStr = "";
                            htmlStr = htmlStr + "<br /><br> <font size=\"3\"> Signature </font> </br>\n";
                            htmlStr = htmlStr + "<br> <img src=\"data:image/jpeg;base64," + signatureStr + "\" /> </br>\n";
                            // Inserting before "</body>" each time keeps the images in list order.
                            sb.insert(sb.indexOf("</body>"), htmlStr);
                            isNeedToChangeHtml = true;
                        }
                        if (picsArray.size() > 0){
                            sb.insert(sb.indexOf("</body>"), "<br /><br> <font size=\"3\"> Photo </font> </br>");
                            for (Bitmap picBitmap : picsArray) {
                                String photoStr = bitmapToBase64(picBitmap);
                                sb.insert(sb.indexOf("</body>"), "<br> <img src=\"data:image/jpeg;base64," + photoStr + "\" /> </br>");
                            }
                            isNeedToChangeHtml = true;
                        }

                        // Written back because the Base64 step below reads the file from disk, not
                        // sb.
                        if (isNeedToChangeHtml){
                            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(aFile)));
                            bw.write(sb.toString());
                            bw.flush();
                            bw.close();
                            isNeedToChangeHtml = false;
                        }
                    }

                    JSONObject encodeFInfo = new JSONObject();
                    String fileBase64Str = encodeBase64File(filePath);
                    encodeFInfo.put("filePath", filePath);
                    encodeFInfo.put("fileBase64Str", fileBase64Str);
                    // Replacing entry i in place keeps the array's length and order, so the loop
                    // bound and the next getString call still line up.
                    jArray.put(i, encodeFInfo);
                }

                resultsArray.put(newResult);
            }
            jReport.put("results", resultsArray);

            JSONArray picsArray = new JSONArray();
            Iterator<Bitmap> picIter = this.picsArray.iterator();
            while (picIter.hasNext())
            {
                Bitmap aPic = picIter.next();
                String aPicStr = bitmapToBase64(aPic);
                picsArray.put(aPicStr);
            }
            jReport.put("pics", picsArray);

            jReport.put("signature", bitmapToBase64(this.signatureBitmap));
            return jReport.toString();
        }
        catch(JSONException jE)
        {
            jE.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Resolves both paths canonically, which collapses ".." and follows links, and throws unless
     * the target lies strictly below the base. The trailing separator in the prefix stops a
     * sibling such as "files2" passing for "files", and the base folder itself also fails.
     */
    private static void requireInsideFolder(String baseDir, String filePath) throws IOException {
        String basePath = new File(baseDir).getCanonicalPath();
        String targetPath = new File(filePath).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.startsWith(prefix)) {
            throw new IOException("File is outside of " + baseDir + ": " + filePath);
        }
    }

    /**
     * Reads the whole file into an array sized from its length. Base64.DEFAULT wraps the output
     * with a line break every 76 characters.
     */
    public String encodeBase64File(String path) throws Exception {
        File file = new File(path);
        FileInputStream fis = new FileInputStream(file);
        byte[] buffer = new byte[(int) file.length()];
        fis.read(buffer);
        fis.close();
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }

    /**
     * Compresses the bitmap as JPEG at quality 100 and returns its Base64 text; a null bitmap or
     * an IOException gives null. Closing a ByteArrayOutputStream has no effect, so the repeat in
     * finally changes nothing.
     */
    public String bitmapToBase64(Bitmap bitmap)
    {
        ByteArrayOutputStream byteArrayOutputStream = null;
        String base64String = null;
        try
        {
            if (bitmap != null)
            {
                byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byteArrayOutputStream.flush();
                byteArrayOutputStream.close();
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                base64String = Base64.encodeToString(byteArray, Base64.DEFAULT);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (byteArrayOutputStream != null)
            {
                try
                {
                    byteArrayOutputStream.flush();
                    byteArrayOutputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return base64String;
    }

    /**
     * Writes the report into "Job Reports" and returns a summary map. The map is also added to
     * FileTransfer's local jobs list with isAdvanceTagging, otherwise to its external jobs list. A
     * null report shows a toast and returns null. The report, downloads included, is built before
     * the storage check, so unmounted storage or a write failure returns null after files were
     * fetched.
     */
    public HashMap<String, String> saveJobReportToJSONFile(boolean isAdvanceTagging)
    {
        String state = Environment.getExternalStorageState();
        String fileDirPath = App.sharedInstance.getExternalFilesDir(null) + "/Job Reports";
        // A random UUID name gives repeat saves of the same job separate files.
        String reportFilePath = fileDirPath + "/" + UUID.randomUUID().toString() + ".json";

        String jsonStr = this.getJobReportJSONStr(isAdvanceTagging);
        if (jsonStr == null){
            Toast.makeText(App.sharedInstance.getApplicationContext(),"Save failed,Invalid Result.",Toast.LENGTH_LONG).show();
            return null;
        }
        HashMap<String, String> result = null;
        File dir = new File(fileDirPath);
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            try
            {
                dir.mkdirs();
                File file = new File(reportFilePath);
                OutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(jsonStr.getBytes());
                fileOutputStream.close();

                result = new HashMap<String, String>();
                result.put("reportFilePath", reportFilePath);
                result.put("reportName", this.jobID);
                result.put("account", this.accountNumber);
                // All values are strings: every map starts as "false" for uploaded and "true" for
                // done.
                result.put("rServerUploaded", String.valueOf(false));
                result.put("id", id);
                result.put("jobOwner", jobOwner);
                result.put("jobID", jobID);
                result.put("comments", this.comments);
                result.put("address", this.address);
                result.put("done", String.valueOf(true));
                result.put("service_description", service_description);
                result.put("job_ref", job_ref);

                if (isAdvanceTagging)
                    FileTransfer.getInstance().addLocalJobsArrayObject(result);
                else
                    FileTransfer.getInstance().addExternalJobsArrayObject(result);

                // All current results are appended and the whole list is saved; nothing here
                // removes a result already attached.
                FileTransfer.getInstance().attachedResultArray.addAll(this.resultsArray);
                FileTransfer.getInstance().saveJSONArrayToDisk("/Attached Results.plist", FileTransfer.getInstance().attachedResultArray);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Reports written by saveJobReportToJSONFile are one line, because toString escapes the Base64
     * line breaks, so joining lines loses nothing. A missing file or invalid JSON gives null.
     */
    public JSONObject getReportByJsonFile(String filePath)
    {
        File aFile = new File(filePath);
        StringBuffer sb = new StringBuffer();
        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(aFile)));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb .append(line);
            }

            return new JSONObject(sb.toString());
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the page into one string and hands it to Html2Pdf. The calling thread then polls every
     * 500 ms until a callback sets status to 1 for success or 0 for failure. status is a
     * one-element array so the anonymous callback can change it. A missing HTML file returns false
     * at once.
     */
    public Boolean ConvertHtmlToPdf(String htmlPath, String pdfPath, Context context)
    {
        final int[] status = {-1};
        File file = new File(pdfPath);

        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        File htmlFile = new File(htmlPath);

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(htmlFile)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        String line = null;
        // After an IOException, "null" is appended and the loop tries again.
        while (true) {
            try {
                line = br.readLine();
                if (line == null) {
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                line = null;
            }
            sb.append(line);
        }

        String htmlString = sb.toString();

        new Html2Pdf.Companion.Builder()
            .context(context)
            .html(htmlString)
            .file(file)
            .build()
            .convertToPdf(new Html2Pdf.OnCompleteConversion() {
            @Override
            public void onSuccess() {
                status[0] = 1;
            }

            @Override
            public void onFailed() {
                status[0] = 0;
            }
        });
        // An interrupt is printed and the wait goes on; there is no timeout, so this returns only
        // after a callback has run.
        while (status[0] == -1){
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (status[0] == 1){
            return true;
        }else{
            return false;
        }
    }

}
