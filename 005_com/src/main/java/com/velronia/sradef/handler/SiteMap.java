/*
 * Produces a site map either as XML text or as a JSP page, both limited to the request's template
 * group. handle reads the group first, then either returns the output of buildSitemapXml directly
 * or loads a menu query and the article list into request attributes for a JSP. buildSitemapXml
 * goes through the static mapping rows and then the articles. For each item it appends one entry
 * holding an absolute URL, made of the page host plus the item's short name URL, and a formatted
 * last-modified date. When host-based configuration is on, the group decides which rows are
 * selected; otherwise every row is read.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.MenuQuery;
import com.velronia.sradef.db.MappingQuery;
import com.velronia.sradef.article.Article;
import com.velronia.sradef.servlet.helper.RequestHandler;
import com.velronia.sradef.util.ArticleManager;
import com.velronia.sradef.util.SiteUtil;

import java.sql.SQLException;
import java.util.List;

import unnamed.StringDecoder;

public class SiteMap extends RequestHandler {
    
    /**
     * Builds the sitemap XML with the static pages and the articles.
     *
     * @param templateGroup Optional template group identifier
     * @return the sitemap XML
     */
    private String buildSitemapXml(String templateGroup) {
        
        // The closing text is appended after the try block, so a failure part way through still
        // returns everything written before it, followed by that closing text.
        StringBuffer out = new StringBuffer();
        out.append("");
        out.append(StringDecoder.decode(""));
        String urlHost = getPageUrlHost();
        try {
            
            // Add static pages
            MappingQuery element = new MappingQuery(dbConnection);
            // In host-based mode the rows are filtered: a null or empty group selects the global
            // pages, and any other group is placed into the selection text; otherwise selectAll
            // reads every mapping row.
            if (StaticConfig.getInstance().isHostBased()) {
                if (templateGroup == null || templateGroup.length() == 0) {    // Global static pages
                    element.select(StringDecoder.decode(""));
                } else { // Static pages of the site
                    element.select(new StringBuilder(StringDecoder.decode("")).append(templateGroup).append("").toString());
                }
            } else {
                element.selectAll();
            }
            
            // The query acts as a cursor already set on its first row: getRowCount guards the
            // empty case, and the do-while reads the current bean before next() moves on.
            if (element.getRowCount() > 0) {
                do {
                    ExMAPPING  bean = element.getBean();
                    // Rows whose description starts with the marker prefix are left out; in a
                    // do-while, continue jumps to the element.next() condition, so a skipped row
                    // still advances the cursor.
                    if (bean.getDESCRIPTION() != null && bean.getDESCRIPTION().startsWith(StringDecoder.decode("")))
                        continue;
                    
                    out.append(StringDecoder.decode(""));
                    out.append(StringDecoder.decode("")).append(urlHost + bean.getShortNameUrl()).append(StringDecoder.decode(""));
                    out.append(StringDecoder.decode("")).append(CommonUtil.formatDate(bean.getLASTMODIFIED().getTime(), false)).append(StringDecoder.decode(""));
                    out.append(StringDecoder.decode(""));
                    out.append(StringDecoder.decode(""));
                } while (element.next());
            }
            
            // Add articles
            List<Article> articleList = ArticleManager.getInstance().getArticles(request, templateGroup);
            for (Article article : articleList) {
                out.append(StringDecoder.decode(""));
                
                out.append(StringDecoder.decode("")).append(urlHost + article.getShortNameUrl()).append(StringDecoder.decode(""));
                out.append(StringDecoder.decode("")).append(CommonUtil.formatDate(article.getLastModified(), false)).append(StringDecoder.decode(""));
                out.append(StringDecoder.decode(""));
                out.append(StringDecoder.decode(""));
            }
        } catch (Throwable t) {
            // Any Throwable, not only SQL errors, is logged at level 40000 with its class name and
            // message and then swallowed, so the caller still gets the text built so far.
            LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(t.getClass().getName()).append(StringDecoder.decode("")).append(t.getMessage()).toString());
        }
        
        out.append(StringDecoder.decode(""));
        
        return out.toString();
    }
    
    @Override
    public boolean handle() {
        
        String templateGroup = SiteUtil.getInstance().getTemplateGroup(request);
        
        String mode = request.getParameter(StringDecoder.decode(""));
        // Only a matching mode value, compared case-insensitively, returns the XML; a missing or
        // different value falls through to the JSP view.
        if (mode != null && mode.equalsIgnoreCase(StringDecoder.decode(""))) {
            displayXML(buildSitemapXml(templateGroup));
            return true;
        }
        
        MenuQuery menu = new MenuQuery(dbConnection);
        try {
            if (StaticConfig.getInstance().isHostBased()) {
                if (templateGroup == null || templateGroup.length() == 0)    // Global
                    menu.select(StringDecoder.decode(""));
                else    // current dir
                    menu.select(new StringBuilder(StringDecoder.decode("")).append(templateGroup).append(StringDecoder.decode("")).toString());
            } else {
                menu.select(StringDecoder.decode(""));
            }
        } catch (SQLException e) {
            // If the menu query fails, the handler answers with an internal server error and
            // returns true, so no JSP is dispatched and the articles are never loaded.
            LoggingFW.log(40000, this, e.getMessage(), e);
            displayInternalServerError();
            return true;
        }
        
        List<Article> articles = ArticleManager.getInstance().getArticles(request, templateGroup);
        
        // The menu query and the article list reach the JSP only as request attributes, so both
        // must be set before dispatchToJsp.
        request.setAttribute(StringDecoder.decode(""), menu);
        request.setAttribute(StringDecoder.decode(""), articles);
        dispatchToJsp(StringDecoder.decode(""));
        return true;
    }
}
