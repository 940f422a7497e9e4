/*
 * Uploads a certificate file and records its settings. handle() shows the upload form unless a
 * request parameter matches. When it does, importCertificate uploads into a folder under the web
 * root, renames the first uploaded file to a fixed name there, and writes two properties through
 * PropertiesStore, the second being the password from the form fields. Errors from each step are
 * gathered in one buffer and shown together, and an empty buffer dispatches the result page.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.PropertiesStore;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.settings.ImageFileInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

/*
 * Import a new certificate into application.
 */
public class ImportCert extends FileUpload {

    /*
     * Stores the certificate's settings, then its password, as system properties.
     * Returns an error text or null.
     */
    private String checkCertificate(String password) {
        PropertiesStore crt = new PropertiesStore();
        // A false return stops the method before the password property is written.
        if (!crt.writeProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true))
        {
            return StringDecoder.xorDecode("");
        }

        // The password comes from the upload's form fields and is null if that field was absent.
        if (!crt.writeProperty(StringDecoder.xorDecode(""), password, true))
        {
            return StringDecoder.xorDecode("");
        }

        return null;
    }//~

    /*
     * Displays upload menu and handles the upload.
     */
    @Override
    public boolean handle() {
        // Level 2 or above sets a request attribute that is present for both the form and the
        // import path.
        if (worker.getAuthorizationLevel() >= 2) {
            request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        }

        String b = request.getParameter(StringDecoder.xorDecode(""));
        // The comparison ignores case; a missing parameter shows the form.
        if (b == null || !b.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
            showUploadForm();
        } else {
            importCertificate();
        }

        return true;
    }//~

    private void showUploadForm() {
        dispatchToJsp(StringDecoder.xorDecode(""));
    }//~

    /*
     * Imports a certificate.
     */
    private void importCertificate() {
        String sr = StaticConfig.getInstance().getWebRootDir(true);
        // The upload folder is the web root directory with a fixed suffix appended.
        sr = new StringBuilder(sr).append(StringDecoder.xorDecode("")).toString();

        StringBuffer sb = new StringBuffer();

        // uploadFiles fills this map with the form's non-file fields, which is where the password
        // is read from.
        Map<String, String> formProperties = new HashMap<String, String>(3);
        List fileNames;

        try {
            fileNames = uploadFiles(request, "",
                    "", sr, formProperties);
        } catch (VelroniaException e) {
            LoggingFW.log(40000, this, new StringBuilder(
                    StringDecoder.xorDecode("")).append(e.getMessage()).toString());
            // An upload failure is only logged; the method returns without displaying any reply.
            return;
        }

        // Only the first uploaded file is used; any others keep their uploaded names in the
        // folder.
        if (fileNames.size() >= 1) {
            File sourceFile = new File(((ImageFileInfo) fileNames.get(0)).getPath());
            File saveTo = new File(sr, StringDecoder.xorDecode(""));
            // A failed rename adds an error, but the properties are still written below.
            if (!sourceFile.renameTo(saveTo)) {
                sb.append(StringDecoder.xorDecode(""));
                LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
            }
        } else {
            sb.append(StringDecoder.xorDecode(""));
        }

        // This runs whatever the upload outcome, so the properties are written even when no file
        // was saved.
        String error = checkCertificate((String) formProperties.get(StringDecoder.xorDecode("")));
        if (error != null) {
            sb.append(error);
        }

        // An empty buffer means every step succeeded; otherwise all gathered messages appear in
        // one error display.
        if (sb.length() == 0) {
            dispatchToJsp(StringDecoder.xorDecode(""));
        } else {
            displayError(StringDecoder.xorDecode(""), sb.toString());
        }

        return;
    }//~

}//~
