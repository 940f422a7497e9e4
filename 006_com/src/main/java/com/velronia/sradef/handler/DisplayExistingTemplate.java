/*
 * Shows one page of templates for a section as a grid of nine, with a category menu and page
 * links, then forwards to a JSP. handle calls displayTemplates, which picks the page and category,
 * takes that page's items from TemplateRegistry and then calls setDisplayAttribute and
 * setPageNavigation before dispatching. The chosen category is kept in the session, so later
 * requests that leave it out keep the same filter.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.template.TemplateFolder;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.PageHelper;
import com.velronia.sradef.util.SiteManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class DisplayExistingTemplate extends BaseRequestHandler {
    /**
     * Page size used both to slice the template list and to compute lastPage as size / 9.
     */
    protected static final int IMAGES_PER_PAGE = 9;
    
    protected void setPageNavigation(final int currentPage, final int lastPage, final int rows) {
        
        // No navigation is built for a single page. For example, 5 rows give lastPage 0, and 9
        // rows give lastPage 1 with 9 % 9 == 0. Both set the attribute to an empty string and
        // return.
        if (lastPage == 0 || (lastPage == 1 && rows % 9 == 0)) {
            request.setAttribute(StringDecoder.decode(""), "");
            return;
        }
        
        // Every page link starts with this prefix, made from the controller path and the current
        // action, followed by the page number.
        final String base = StringDecoder.decode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + worker.getAction();
        final String first = base + StringDecoder.decode(""); 
        final String last = base + StringDecoder.decode("") + lastPage + StringDecoder.decode(""); 
        final String next =  currentPage == lastPage ? StringDecoder.decode("") : base + StringDecoder.decode("") + (currentPage + 1) + StringDecoder.decode("");
        final String prev = currentPage == 0         ? StringDecoder.decode("") : base + StringDecoder.decode("") + (currentPage - 1) + StringDecoder.decode("");

        // The window shows ten entries starting five before the current page. For example,
        // currentPage 7 gives start 2 and entries for pages 2 to 11, labelled 3 to 12, because
        // labels are ii+1.
        int start = currentPage <= 5 ? 0 : currentPage - 5;
        
        final StringBuffer nav = new StringBuffer(4096);
        nav.append(first).append(StringDecoder.decode("")).append(prev);

        for (int ii=start; ii<start+10; ii++) {
            nav.append(StringDecoder.decode(""));
            // Window slots beyond lastPage show only their label, not a link.
            if (ii > lastPage) {
                nav.append(ii+1);
            } else {
                nav.append(base).append(StringDecoder.decode("")).append(ii).append(StringDecoder.decode("")).append(ii+1).append(StringDecoder.decode(""));
            }
        }
        nav.append(StringDecoder.decode("")).append(next).append(StringDecoder.decode("")).append(last);
        
        request.setAttribute(StringDecoder.decode(""), nav.toString());
    }
    
    protected void displayTemplates(final String section) {
        int    page = 0;
        String cateogry = null;
        
        final String pg = request.getParameter("");
        final String cate = request.getParameter(StringDecoder.decode(""));
        // The page parameter is used only when it is numeric. Otherwise page stays 0.
        if (pg != null && FileUtils.isNumeric(pg)) {
            page = Integer.parseInt(pg); 
        }
        cateogry = cate;
        
        // If this was not passed as a URL parameter, try to pick up from session
        if (cateogry == null) {
            // The category comes from the request parameter, then the session, then a fixed
            // default.
            cateogry = (String) request.getSession().getAttribute(StringDecoder.decode(""));
            if (cateogry == null) {
                cateogry = StringDecoder.decode("");
            }
        }
        final List templates = cateogry.equals(StringDecoder.decode("")) ?
            TemplateRegistry.getInstance().getAllTemplates(section) : TemplateRegistry.getInstance().getTemplates(section, cateogry);
        // The category is written back to the session on every call, so the next request falls
        // back to it.
        request.getSession().setAttribute(StringDecoder.decode(""), cateogry);
        
        int lastPage = templates.size()/IMAGES_PER_PAGE;
        // Requested pages past the end are clamped. For example, 20 templates give lastPage 20/9 =
        // 2, so page 5 becomes 2.
        if (page > lastPage) {
            page = lastPage;
        }
        
        final List images = new ArrayList(IMAGES_PER_PAGE);
        // Takes at most nine items from index page*9. With 20 templates, page 2 yields indices 18
        // and 19.
        for (int ii=page*IMAGES_PER_PAGE,cc=0; cc < IMAGES_PER_PAGE && ii < templates.size(); ii++, cc++) {
            final TemplateFolder cat = (TemplateFolder) templates.get(ii);
            LoggingFW.log(20000, this, StringDecoder.decode("") + cat.getName());
            images.add(cat);
        }
        
        // The categories for our menu
        request.setAttribute(StringDecoder.decode(""), TemplateRegistry.getInstance().getCategories(cateogry == null ? "" : cateogry));
        request.setAttribute(StringDecoder.decode(""), worker.getAction());
        request.setAttribute("", images);
        
        // All attributes must be set before dispatchToJsp, because the JSP reads them.
        setDisplayAttribute();
        setPageNavigation(page, lastPage, templates.size());
        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        
        dispatchToJsp(StringDecoder.decode("")); 
    }

    @Override
    public boolean handle() {
        if (!SiteManager.getInstance().isSameSite(request, dbConnection)) {
            // prepareRequest runs only when SiteManager says the request is not for the same site.
            PageHelper.prepareRequest(request);
        }
        
        // Display these templates
        displayTemplates(worker.getSection());
        
        return true;
    }

    /**
     * Called from displayTemplates before navigation is built. Subclasses can override it to set a
     * different display attribute.
     */
    protected void setDisplayAttribute() {
        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
    }
}
