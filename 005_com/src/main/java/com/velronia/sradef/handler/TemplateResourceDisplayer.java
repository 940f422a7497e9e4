/*
 * Serves an image or resource file from under the relative templates directory, chosen by a type
 * parameter and a directory name. handle validates both parameters and builds the file path for
 * one of three types. It then uses isWithin to confirm that the path stays inside its allowed
 * directory, and hands the file to serveFile from FileDownload. Every rejected request shows an
 * error and returns true.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.CommonUtil;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class TemplateResourceDisplayer extends FileDownload {

    @Override
    public boolean handle() {
        String type = request.getParameter(StringDecoder.decode(""));
        String dirName = request.getParameter(StringDecoder.decode(""));

        if (type == null || type.trim().length() == 0) {
            displayError(StringDecoder.decode(""), StringDecoder.decode(""));
            return true;
        }

        if (dirName == null || dirName.trim().length() == 0) {
            displayError(StringDecoder.decode(""), StringDecoder.decode(""));
            return true;
        }


        File file = null;
        // containingDir stays as templates for the two image types and is narrowed to one
        // template's resources folder for the third type.
        File templatesDir = new File("templates");
        File containingDir = templatesDir;
        // The two image types turn dirName into a template folder holding a fixed file name,
        // either the thumbnail or the full template image.
        if (type.equals(StringDecoder.decode(""))) {
            file = new File(new StringBuilder("templates").append(CommonUtil.FILE_SEPARATOR).append(dirName).append(CommonUtil.FILE_SEPARATOR).append("TemplateImageTB.jpg").toString());
        } else if (type.equals(StringDecoder.decode(""))) {
            file = new File(new StringBuilder("templates").append(CommonUtil.FILE_SEPARATOR).append(dirName).append(CommonUtil.FILE_SEPARATOR).append("TemplateImage.jpg").toString());
        } else if (type.equals(StringDecoder.decode(""))) {
            // The resource type needs an extra parameter naming the template; dirName then names
            // the file inside that template's resources folder.
            String resource = request.getParameter(StringDecoder.decode(""));
            if (resource == null || resource.trim().length() == 0) {
                displayError(StringDecoder.decode(""), StringDecoder.decode(""));
                return true;
            }
            file = new File(new StringBuilder("templates").append(CommonUtil.FILE_SEPARATOR).append(resource).append(CommonUtil.FILE_SEPARATOR).append("resources/").append(dirName).toString());
            containingDir = new File(new StringBuilder("templates").append(CommonUtil.FILE_SEPARATOR).append(resource).append(CommonUtil.FILE_SEPARATOR).append("resources").toString());
            // The resources folder itself must lie inside templates before the file is checked
            // against it in the shared check below.
            if (!isWithin(templatesDir, containingDir)) {
                displayError(StringDecoder.decode(""), StringDecoder.decode(""));
                return true;
            }
        } else {
            displayError(StringDecoder.decode(""), StringDecoder.decode(""));
            return true;
        }

        if (!isWithin(containingDir, file)) {
            displayError(StringDecoder.decode(""), StringDecoder.decode(""));
            return true;
        }

        serveFile(file, false);

        return true;
    }

    /**
     * Compares canonical paths, in which ".." and symbolic links are resolved, and adds a trailing
     * separator to the base, so base /a/templates accepts /a/templates/x but not /a/templates2/x;
     * a path that cannot be resolved counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
