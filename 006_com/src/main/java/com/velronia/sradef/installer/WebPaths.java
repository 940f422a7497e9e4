package com.velronia.sradef.installer;

/**
 * Constants that represent file paths of the web application.
 */
public interface WebPaths {

   /**
    * Directory where webroot files are located.
    */
   public static final String WEB_ROOT_DIR = "htdocs/webapps/ROOT";

   /**
    * Prefix to be used to chop off the Web Root Path.
    */
   public static final String WEB_ROOT_PREFIX = "htdocs/webapps/ROOT/";

   /**
    * Tomcat JSP class file location.
    */
   public static final String JSP_WORK_DIR = "htdocs/work/null/localhost/_/org/apache/jsp";

}
