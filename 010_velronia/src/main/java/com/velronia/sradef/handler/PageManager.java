/*
 * Lets site admins list, create, edit and delete the pages of a site; handle() reads an action
 * parameter and routes each request to one private step. Each page is a database row (ExMAPPING)
 * plus a body file that TemplateRenderer writes under the page's numeric ID, so a new row is
 * inserted before its file is written. The create and update paths run the same checks first:
 * required fields, then, for sites with a particular status, a scan of the body for links. Results
 * go back through request attributes plus a JSP dispatch or a forward, and some form state, such
 * as the body text, is kept in the session.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.HtmlNormalizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.TreeTextExporter;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.handler.webservice.ClientScriptConverter;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SiteResolver;
import com.velronia.sradef.util.TemplateRenderer;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringCipher;

/**
* Site admins use this class to manage pages. It currently allows them to
* list, delete multiple pages, create new page and edit existing one.
*/
public class PageManager extends PageHandler
{
    /**
     * Page cap for a non-default site whose status matches the value checkTrialLimit tests: with 9
     * pages a new form is still shown, and at 10 or more the form is refused.
     */
    public static final int MAX_PAGES_DURING_TRIAL = 10;
    
    
    /**
     * Returns true only when the lowercased text contains a fixed marker; null text counts as no
     * match. showEditPage uses it to decide whether to switch the edit mode.
     */
    private boolean containsKeyword(String tempstr)
    {
        if (tempstr == null)
            return false;

        String lctempstr = tempstr.toLowerCase();
        int loc = lctempstr.indexOf(StringCipher.decode("")); //$NON-NLS-1$
        if (loc < 0)
            return false;
        return true;
    }
    

    /**
     * Inserts the mapping row and then writes the body file under the ID the insert produced,
     * because the file cannot be named until the row exists. Returns the new ID, or -1 if the
     * insert fails, in which case no file is written. catId must parse as an integer.
     */
    public static int saveNewPage(Connection dbConnection, String mappingSite, String subject, String description,String keywords, String bodyText, String catId, String shortName, int parent)
    {
        ExMAPPING mapping = new ExMAPPING(dbConnection);
        mapping.setSUBJECT(subject);
        mapping.setKEYWORD(keywords);
        mapping.setDESCRIPTION(description);
        mapping.setCATID(new Integer(catId));
        mapping.setSHORTNAME(shortName);
        mapping.setPARENTID(new Integer(parent));

        //Set mappingSite only in case of host-based sites. For path-based sites use null.
        if (StaticConfig.getInstance().isHostBased())
        {
            // On host-based setups an empty site name is stored as null, the same value path-based
            // setups always store.
            if (mappingSite == null || mappingSite.length() == 0)
                mapping.setSITENAME(null);
            else
                mapping.setSITENAME(mappingSite);
        }
        else
            mapping.setSITENAME(null);
            
        // A failed insert stops here, so the caller never gets an ID that has no row behind it.
        boolean result = mapping.insert();
        if (result == false)
            return -1;

        //Now write the file
        int newId = mapping.getID();
        // The file is written with mappingSite as it was passed in, not with the value that may
        // have been nulled for the row.
        TemplateRenderer tr = new TemplateRenderer();
        tr.writeFile(newId, bodyText, mappingSite);
        return newId;
    }
    

    /**
     * Builds the parent-selection options. The first option is the parent of the given page, so an
     * edited page keeps its current parent preselected, and fillPageOptions then appends the rest,
     * using that page's own ID. A null mapping gives ID 0, so no leading option is added.
     */
    private String buildParentOptions(String siteName, ExMAPPING parentMappingForPage)
    {
        StringBuffer sbuf = new StringBuffer();
        int parentPageId = 0;
        if (parentMappingForPage == null)
            parentPageId = 0;
        else
            parentPageId = parentMappingForPage.getID().intValue();
            
        String finalString = StringCipher.decode(""); //$NON-NLS-1$
        // For a page with ID 42 whose parent is page 7, the leading option is built from 7 and
        // page 7's trimmed subject. If page 42 has no parent, only fixed text is used.
        if (parentPageId > 0)
        {
            ExMAPPING parentMapping = parentMappingForPage.fetchParent(); 
            if (parentMapping != null)
            {
                StringBuffer temp = new StringBuffer();
                temp.append(StringCipher.decode("")).append(parentMapping.getID().toString()) //$NON-NLS-1$
                        .append(StringCipher.decode("")).append(parentMapping.getTrimmedSubject()) //$NON-NLS-1$
                        .append(StringCipher.decode("")); //$NON-NLS-1$
                finalString = temp.toString();
            }
        }
        sbuf.append(finalString);
        // fillPageOptions receives the ID of the page being edited, or 0 for a new page, and
        // appends into the same buffer after the leading option.
        fillPageOptions(siteName, sbuf, parentPageId, 1, true);
        return sbuf.toString();
    }

    
    /**
     * Checks the submitted body for links and returns false if any link passes extractLink. Each
     * offending link is wrapped in fixed text and appended to sbuf when sbuf is non-null, so the
     * method can also be used as a plain yes/no test.
     */
    private boolean collectLinkErrors(StringBuffer sbuf)
    {
        boolean ok = true;

        SiteResolver r = SiteResolver.getInstance();
        ExSITE site = r.getCurrentSite(request);
        // The default site is never checked.
        if (site.isDefaultSite())
            return ok;

        // Only sites whose status equals the value checkTrialLimit also tests are scanned; every
        // other status passes without a scan.
        if (site.getSTATUS().equals(""))
        {
            String body = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
            List<String> hrefMatches = findMatches(body, StringCipher.decode("")); //$NON-NLS-1$
            List<String> actionMatches = findMatches(body, StringCipher.decode("")); //$NON-NLS-1$
            String link = null;
            // Both loops run to the end instead of stopping at the first hit, so the message lists
            // every offending href and action link.
            for (int i = 0; i < hrefMatches.size(); i++)
            {
                link = extractLink(hrefMatches.get(i));
                if (link != null)
                {
                    if (sbuf != null)
                        sbuf.append(StringCipher.decode("")).append(link).append(StringCipher.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
                    ok = false;
                }
            }
    
            for (int i = 0; i < actionMatches.size(); i++)
            {
                link = extractLink(actionMatches.get(i));
                if (link != null)
                {
                    if (sbuf != null)
                        sbuf.append(StringCipher.decode("")).append(link).append(StringCipher.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
                    ok = false;
                }
            }
        }
        return ok;
    }


    /**
     * Checks that the subject and body are non-blank. On failure it refills the form, sets an
     * error attribute and dispatches back to the JSP, then returns false so the caller must stop
     * without writing a response of its own. The subject is checked first, so only one error is
     * reported per submit.
     */
    private boolean validatePageInput(String subject, String shortName, String siteName, ExMAPPING mappingBeingUpdated)
    {
        String keyword = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        String description = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        String body = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        String formId = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        String parentId = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$

        // A subject of only spaces counts as empty because it is trimmed before the length check.
        if (subject == null || subject.trim().length() == 0)
        {
            setFormAttributes(subject, shortName, keyword, description, body, formId, parentId, siteName, mappingBeingUpdated);
            request.setAttribute("", StringCipher.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
            dispatchToJsp(StringCipher.decode("")); //$NON-NLS-1$
            return false;
        }

        // The body is read from the request here, not passed in, so create and update validate the
        // same parameter.
        if (body == null || body.trim().length() == 0)
        {
            setFormAttributes(subject, shortName, keyword, description, body, formId, parentId, siteName, mappingBeingUpdated);
            request.setAttribute("", StringCipher.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
            dispatchToJsp(StringCipher.decode("")); //$NON-NLS-1$
            return false;
        }
        return true;
    }


    /**
     * Puts the submitted values back into request attributes so the form can be shown again, and
     * rebuilds the category tree and parent options for it.
     */
    private void setFormAttributes(String subject, String shortName, String keyword, String description, String body, String formId, String parentId, String siteName, ExMAPPING mapping)
    {
        request.setAttribute("", parentId); //$NON-NLS-1$
        request.setAttribute(StringCipher.decode(""), subject); //$NON-NLS-1$
        request.setAttribute(StringCipher.decode(""), description); //$NON-NLS-1$
        request.setAttribute(StringCipher.decode(""), keyword); //$NON-NLS-1$
        request.setAttribute(StringCipher.decode(""), shortName); //$NON-NLS-1$
        // The body goes into the session rather than the request, so it is still there after the
        // dispatch and is not limited to one request.
        request.getSession().setAttribute("", body); //$NON-NLS-1$
        request.setAttribute(StringCipher.decode(""), siteName); //$NON-NLS-1$

        TreeTextExporter tpm = new TreeTextExporter(dbConnection);
        // formId is parsed as the category ID for the subtree export, so it must be numeric by the
        // time validation fails.
        request.setAttribute(StringCipher.decode(""), tpm.exportSubtree(Integer.parseInt(formId), siteName)); //$NON-NLS-1$
        request.setAttribute(StringCipher.decode(""), buildParentOptions(siteName, mapping)); //$NON-NLS-1$
    }

    
    /**
     * Saves the list-mode choice. If an admin with preferences is in the session, the choice is
     * stored per admin as a boolean. Otherwise it is written to the application-wide config,
     * unless the parameter is missing or equals a fixed value. Config errors are logged and not
     * rethrown.
     */
    private void saveSettings()
    {
        String isListMode = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        ExSITEADMIN sadmin = (ExSITEADMIN) request.getSession().getAttribute(""); //$NON-NLS-1$
        // The per-admin branch wins whenever all three values are present, so the shared config is
        // only touched when there is no admin preferences object.
        if (isListMode != null && sadmin != null && sadmin.getPreferences() != null) {
            sadmin.getPreferences().setListMode(isListMode.equals(""), dbConnection, sadmin.getSAID()); //$NON-NLS-1$
        }
        else
        {
            // This also covers the case where an admin is logged in but the parameter is absent,
            // so nothing is written.
            if (isListMode == null || isListMode.equals("")) //$NON-NLS-1$
                return;

            try
            {
                AppConfig ac = AppConfig.getInstance();
                ac.setConfigValue(StringCipher.decode(""), isListMode); //$NON-NLS-1$
            }
            catch (InvalidInputException e)
            {
                LoggingFW.log(40000, this, e.getMessage(), e);
            }
        }
    }


    /**
     * Returns false and dispatches a limit page when a non-default site with the checked status
     * already holds MAX_PAGES_DURING_TRIAL or more pages; otherwise it returns true and the caller
     * goes on.
     */
    private boolean checkTrialLimit()
    {
        SiteResolver r = SiteResolver.getInstance();
        ExSITE site = r.getCurrentSite(request);
        if (site.isDefaultSite() == false) 
        {
            if (site.getSTATUS().equals("")) //$NON-NLS-1$
            {
                int count = site.getPageCount(dbConnection);
                // The count is compared with >=, so the limit is reached at exactly 10 pages and
                // the eleventh is never offered.
                if (count >= PageManager.MAX_PAGES_DURING_TRIAL)
                {
                    dispatchToJsp(StringCipher.decode("")); //$NON-NLS-1$
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Handles a new-page submit: validation, then the link check, then optional HTML cleanup,
     * short-name generation and save. On success it forwards with the new ID. If the save fails,
     * it only sets error attributes and the session body and does not dispatch.
     */
    private void createPage(String siteName)
    {
        String subject = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        String description = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        String keyword = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        String body = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        String formId = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        String shortName = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$

        // A missing or non-numeric parent parameter leaves parent at 0, meaning the page has no
        // parent.
        int parent = 0;
        if (FileUtil.isNumeric(request.getParameter(StringCipher.decode("")))) //$NON-NLS-1$
            parent = Integer.parseInt(request.getParameter(StringCipher.decode(""))); //$NON-NLS-1$

        // Each check dispatches its own error view before returning false, so the method simply
        // stops.
        if (validatePageInput(subject, shortName, siteName, null) == false)
            return;

        if (validateLinks() == false)
            return;

        // When the editor-mode parameter equals a fixed value, the body is normalized first and
        // then has its formatting removed; the order matters because removeFormatting receives the
        // normalized HTML.
        if (request.getParameter(StringCipher.decode("")).equals(""))  //$NON-NLS-1$ //$NON-NLS-2$
        {
            HtmlNormalizer norm = new HtmlNormalizer();
            String normalized = norm.normalizeHtml(body);
            String cleaned = ClientScriptConverter.removeFormatting(normalized);
            body = cleaned;
        }

        // Runs after validation, so the subject used as a fallback is known to be non-blank.
        shortName = makeShortName(shortName, subject, siteName);
        int id = saveNewPage(dbConnection, siteName, subject, description,keyword, body, formId, shortName, parent);
        // saveNewPage returns -1 on failure, so a positive ID means both the row and the file
        // exist.
        if (id > 0)
        {
            request.setAttribute(StringCipher.decode(""), new StringBuilder().append(id).toString()); //$NON-NLS-1$
            worker.forward(StringCipher.decode(""), request, response); //$NON-NLS-1$
            return;
        }
        else
        {
            // The body is kept in the session so the user's text is not lost.
            request.setAttribute("", StringCipher.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
            request.getSession().setAttribute("", body); //$NON-NLS-1$
            request.setAttribute(StringCipher.decode(""), siteName); //$NON-NLS-1$
        }
    }


    /**
     * Wraps collectLinkErrors with a fixed header and footer around the list of links. On failure
     * it sets the message attribute, dispatches to the form and returns false.
     */
    private boolean validateLinks()
    {
        StringBuffer sbuf = new StringBuffer();
        // The header goes in before any link, so the message reads header, links, footer.
        sbuf.append(StringCipher.decode("")); //$NON-NLS-1$
        boolean ok = this.collectLinkErrors(sbuf);
        if (ok == false)
        {
            request.setAttribute(StringCipher.decode(""), sbuf.toString() + StringCipher.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
            dispatchToJsp(StringCipher.decode("")); //$NON-NLS-1$
            return false;
        }
        return true;
    }


    /**
     * Loads a page for editing and fills the form attributes. comingFromSubmit is true when the
     * form is redisplayed after a submit, and then the page mode is taken from the request instead
     * of from the defaults.
     */
    private void showEditPage(String siteName, boolean comingFromSubmit)
    {
        String formIdField = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        
        int id = 0;
        try
        {
            // A non-numeric ID shows an error instead of throwing.
            id = Integer.parseInt(formIdField);
        }
        catch (NumberFormatException nfe)
        {
            this.displayError(StringCipher.decode(""), StringCipher.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }

        ExMAPPING mapping = new ExMAPPING(dbConnection);
        try
        {
            mapping.fetchByPk(new Integer(id));
        }
        catch (NumberFormatException e)
        {
            LoggingFW.log(40000, this, StringCipher.decode(""), e); //$NON-NLS-1$
            return;
        }
        catch (SQLException e)
        {
            LoggingFW.log(40000, this, StringCipher.decode("") + id, e); //$NON-NLS-1$
            return;
        }

        // This rejects pages of another site on host-based setups, so an ID typed by hand cannot
        // open another site's page.
        if (belongsToSite(mapping, siteName) == false)
        {
            this.displayError(StringCipher.decode(""), StringCipher.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }

        TemplateRenderer tr = new TemplateRenderer();
        // The mode comes from the app config first, is replaced by the admin's rich-edit
        // preference if there is one, and is replaced by the submitted value when redisplaying
        // after a submit.
        String pageMode = AppConfig.getInstance().getStringValue(StringCipher.decode("")); //$NON-NLS-1$
        ExSITEADMIN sadmin = (ExSITEADMIN) request.getSession().getAttribute(""); //$NON-NLS-1$
        if (sadmin != null && sadmin.getPreferences() != null) {
            pageMode = sadmin.getPreferences().isRichEditMode() ? "" : ""; //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        // On a redisplay the submitted mode wins, so the editor stays in the mode the user chose.
        if (comingFromSubmit == true)
            pageMode = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$

        request.setAttribute("", new StringBuilder().append(id).toString()); //$NON-NLS-1$
        request.setAttribute(StringCipher.decode(""), mapping.getSUBJECT()); //$NON-NLS-1$
        request.setAttribute(StringCipher.decode(""), mapping.getKEYWORD()); //$NON-NLS-1$
        request.setAttribute(StringCipher.decode(""), mapping.getDESCRIPTION()); //$NON-NLS-1$
        request.setAttribute(StringCipher.decode(""), mapping.getSHORTNAME()); //$NON-NLS-1$
        request.setAttribute(StringCipher.decode(""), pageMode); //$NON-NLS-1$
        String bodyText = tr.renderMappingMode(dbConnection, mapping, false, request, null);
        // In one mode, a body that contains the marker forces a switch to another mode, and the
        // attribute is set again so the JSP sees the final value.
        if (pageMode.equals("") && containsKeyword(bodyText)) {  //$NON-NLS-1$
            pageMode = ""; //$NON-NLS-1$
            request.setAttribute(StringCipher.decode(""), pageMode); //$NON-NLS-1$
        }
        
        // When the final mode ends with a fixed suffix, the rendered body is converted to plain
        // text before it is shown.
        if (pageMode.endsWith("")) //$NON-NLS-1$
            bodyText = FileUtil.convertToText(bodyText);

        request.setAttribute("", bodyText); //$NON-NLS-1$
        request.setAttribute(StringCipher.decode(""), siteName);  //$NON-NLS-1$

        // The tree is limited to the page's own category subtree, unlike showPageForm, which
        // exports the whole tree.
        TreeTextExporter tpm = new TreeTextExporter(dbConnection);
        String treeData = tpm.exportSubtree(mapping.getCATID()
                .intValue(), siteName);
        request.setAttribute(StringCipher.decode(""), treeData); //$NON-NLS-1$

        String finalString = buildParentOptions(siteName, mapping);
        request.setAttribute(StringCipher.decode(""), finalString); //$NON-NLS-1$
        dispatchToJsp(StringCipher.decode("")); //$NON-NLS-1$
    }


    /**
     * Deletes one page and returns a status code: 1 deleted, -1 page belongs to another site, -2
     * no such page, -3 ID not numeric, -4 database error (logged). The file is removed before the
     * row.
     */
    private int deletePage(TemplateRenderer tr, String siteName, String pageId)
    {
        ExMAPPING mapping = new ExMAPPING(dbConnection);
        try
        {
            boolean fetched = mapping.fetchByPk(new Integer(pageId));
            if (fetched == false)
                return -2;

            boolean sameSite = true;
            StaticConfig sc = StaticConfig.getInstance();
            SiteResolver r = SiteResolver.getInstance();
            // The site-name comparison applies only to host-based setups outside the default-site
            // request, the same rule belongsToSite uses.
            if (sc.isHostBased() && r.isDefaultSiteRequest(request) == false)
                sameSite = siteName.equals(mapping.getSITENAME());

            if (sameSite == false)
                return -1;

            // The file is deleted first; if the row delete then throws SQLException, -4 is
            // returned after the file is already gone.
            tr.deleteFile(pageId, siteName);
            mapping.delete();
            return 1;
        }
        catch (NumberFormatException nfe)
        {
            return -3;
        }
        catch (SQLException sqle)
        {
            LoggingFW.log(40000, this, sqle.getMessage(), sqle);
            return -4;
        }
    }


    /**
     * Returns true unless the setup is host-based and the request is not for the default site; in
     * that case the page's stored site name must equal siteName, and a null siteName never
     * matches.
     */
    private boolean belongsToSite(ExMAPPING mapping, String siteName)
    {
        StaticConfig sc = StaticConfig.getInstance();
        SiteResolver r = SiteResolver.getInstance();
        if (sc.isHostBased() && r.isDefaultSiteRequest(request) == false)
            return siteName != null && siteName.equals(mapping.getSITENAME());
        return true;
    }


    /**
     * Deletes every ID from start to end inclusive, then forwards if no hard error happened. A
     * missing end means only start is deleted; for example start=5, end=8 tries 5, 6, 7 and 8.
     */
    private void deletePageRange(String siteName)
    {
        TemplateRenderer tr = new TemplateRenderer();
        String start = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        String end = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        if (start == null)
        {
            this.displayError(StringCipher.decode(""), StringCipher.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }

        // With end defaulting to start, a single-page delete and a range delete share one loop.
        if (end == null)
            end = start;

        int startId = Integer.parseInt(start);
        int endId = Integer.parseInt(end);
        boolean ok = true;
        // If end is smaller than start, the loop does not run and the method still forwards as a
        // success.
        for (int i = startId; i <= endId; i++)
        {
            int result = this.deletePage(tr, siteName, new StringBuilder().append(i).toString());
            // Only codes -3 and -4 stop the loop. Missing pages (-2) and pages of other sites (-1)
            // are skipped silently, so gaps in a range do not stop the delete.
            if (result == -3)
            {
                ok = false;
                this.displayError(StringCipher.decode(""), StringCipher.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
                break;
            }

            if (result == -4)
            {
                ok = false;
                this.displayInternalServerError();
                break;
            }
        }

        // Forwarding only when ok is true avoids a second response after displayError or
        // displayInternalServerError has already written one.
        if (ok)
            worker.forward(StringCipher.decode(""), request, response); //$NON-NLS-1$
    }


    /**
     * Saves an edited page. The steps are: parse the ID, check links, fetch the row and check
     * ownership, validate fields, update and post the row, then rewrite the body file. It forwards
     * with the ID on success and shows an error on database failure.
     */
    private void updatePage(String siteName)
    {
        String idAsString = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        int pageId = 0;
        try
        {
            pageId = Integer.parseInt(idAsString);
        }
        catch (NumberFormatException nfe)
        {
            this.displayError(StringCipher.decode(""), StringCipher.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }

        // Links are checked before the row is fetched, so a rejected body never causes a database
        // read.
        if (this.validateLinks() == false)
            return;

        String subject = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        String shortName = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        ExMAPPING mapping = new ExMAPPING(dbConnection);
        try
        {
            boolean fetched = mapping.fetchByPk(new Integer(pageId));
            if (fetched == false)
            {
                this.displayError(StringCipher.decode(""), StringCipher.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }

            if (belongsToSite(mapping, siteName) == false)
            {
                this.displayError(StringCipher.decode(""), StringCipher.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }
        }
        catch (SQLException e)
        {
            this.displayInternalServerError();
            return;
        }
        
        // The fetched mapping is passed in so a failed validation can rebuild the parent options
        // around this page's current parent.
        if (validatePageInput(subject, shortName, siteName, mapping) == false)
            return;

        // As in createPage, a non-numeric parent parameter means no parent (0).
        int parent = 0;
        if (FileUtil.isNumeric(request.getParameter(StringCipher.decode("")))) //$NON-NLS-1$
            parent = Integer.parseInt(request.getParameter(StringCipher.decode(""))); //$NON-NLS-1$

        try
        {
            mapping.setSUBJECT(subject);
            // A new short name is generated only when the short name has changed, so an unchanged
            // name is not sent through the uniqueness search, where the page's own row would count
            // as taken and get a numeric suffix.
            if (mapping.getSHORTNAME().equals(shortName) == false)
            {
                shortName = makeShortName(shortName, subject, siteName);
                mapping.setSHORTNAME(shortName);
            }

            mapping.setCATID(Integer.parseInt(request.getParameter(StringCipher.decode("")))); //$NON-NLS-1$
            // The last-modified time is set on every successful update, even if no field changed.
            mapping.setLASTMODIFIED(new Timestamp(System.currentTimeMillis()));
            mapping.setPARENTID(new Integer(parent));
            //Set mappingSite only in case of host-based sites. For path-based sites use null.
            StaticConfig sc = StaticConfig.getInstance();
            // Same site-name rule as saveNewPage: on host-based setups an empty name is stored as
            // null, and on path-based setups it is always null.
            if (sc.isHostBased())
            {
                if (siteName == null || siteName.length() == 0)
                    mapping.setSITENAME(null);
                else
                    mapping.setSITENAME(siteName);
            }
            else
                mapping.setSITENAME(null);
                
            // The row is posted before the file is written; if posting throws, the file keeps its
            // old content.
            mapping.post();

            //Now write the file
            String body = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
            // Same cleanup as createPage: normalize first, then remove formatting, and only in the
            // fixed editor mode.
            if (request.getParameter(StringCipher.decode("")).equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
                HtmlNormalizer norm = new HtmlNormalizer();
                body = norm.normalizeHtml(body);
                body = ClientScriptConverter.removeFormatting(body);
            }
            
            TemplateRenderer tr = new TemplateRenderer();
            // The file is overwritten under the existing page ID, so its name does not change.
            tr.writeFile(pageId, body, siteName);
        }
        catch (SQLException e)
        {
            LoggingFW.log(40000, this, StringCipher.decode("") + pageId, e); //$NON-NLS-1$
            this.displayError(StringCipher.decode(""), StringCipher.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }

        // The original ID string is forwarded, not the parsed int.
        request.setAttribute(StringCipher.decode(""), idAsString); //$NON-NLS-1$
        worker.forward(StringCipher.decode(""), request, response); //$NON-NLS-1$
    }


    /**
     * Asks the user to confirm a delete. The confirm URL is the controller path plus fixed text
     * plus the ID, and the cancel URL is the controller path plus fixed text. An empty or missing
     * ID shows an error instead.
     */
    private void confirmDelete()
    {
        String id = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        if (id != null && id.length() != 0)
        {
            // String.valueOf turns a null controller path into text instead of throwing, so the
            // URL is still built.
            StringBuilder url = new StringBuilder(String.valueOf(StaticConfig.getInstance().getControllerPath()));
            url.append(StringCipher.decode("")).append(id); //$NON-NLS-1$
            String cancelUrl = new StringBuilder(String.valueOf(StaticConfig.getInstance().getControllerPath())).append(StringCipher.decode("")).toString(); //$NON-NLS-1$
            this.askQuestion(StringCipher.decode(""), url.toString(), cancelUrl); //$NON-NLS-1$
        }
        else
            this.displayError(StringCipher.decode(""), StringCipher.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
    }


    /**
     * Fills the attributes for a blank new-page form: the full category tree, parent options with
     * no preselected parent, an optional value copied from the request, and the site's default
     * body text.
     */
    private void showPageForm(String siteName)
    {
        String treeData = null;
        TreeTextExporter tpm = new TreeTextExporter(dbConnection);

        // exportTree gives every category of the site, because a new page has no category yet to
        // narrow it down.
        treeData = tpm.exportTree(siteName);
        request.setAttribute(StringCipher.decode(""), treeData); //$NON-NLS-1$

        // Passing null means no page is being edited, so buildParentOptions adds no leading
        // option.
        String finalString = this.buildParentOptions(siteName, (ExMAPPING)null);
        request.setAttribute(StringCipher.decode(""), finalString); //$NON-NLS-1$
        if (request.getParameter(StringCipher.decode("")) != null) //$NON-NLS-1$
            request.setAttribute(StringCipher.decode(""), request.getParameter(StringCipher.decode(""))); //$NON-NLS-1$ //$NON-NLS-2$

        SiteResolver r = SiteResolver.getInstance();
        String defaultBody = r.readDefaultBody(siteName);
        request.setAttribute("",  defaultBody); //$NON-NLS-1$
        request.setAttribute(StringCipher.decode(""), siteName);  //$NON-NLS-1$
        request.setAttribute(StringCipher.decode(""), StringCipher.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
        dispatchToJsp(StringCipher.decode("")); //$NON-NLS-1$
    }


    /**
     * Returns the text of every match of regexPattern in text, in the order RegexUtils reports
     * them.
     */
    private List<String> findMatches(String text, String regexPattern)
    {
        List<String> sink = new ArrayList<String>(10);
        List<RegexMatch> regexMatches = new ArrayList<RegexMatch>(20);
        // The loop runs up to the count findAll returns, not up to the list size.
        int total = RegexUtils.findAll(text, regexPattern, regexMatches);
        for (int idx = 0; idx < total; idx++)
        {
            RegexMatch rm = regexMatches.get(idx);
            try {
                sink.add(rm.getText());
            } catch(NullPointerException e) {
                // matches without text are skipped
            }
        }
        
        return sink;
    }

    
    /**
     * Derives a short name that no other page of the site uses. An empty name is built from the
     * subject, a purely numeric name gets a fixed suffix, and then numbers 1, 2, … are appended
     * until fetchByShortName finds no clash.
     */
    private String makeShortName(String shortName, String subject, String siteName)
    {
        String triedShortname = shortName;
        if (triedShortname == null)
            triedShortname = ""; //$NON-NLS-1$

        // Whitespace is stripped first, so a name made only of spaces counts as empty and falls
        // back to the subject.
        triedShortname = FileUtil.removeWhitespace(triedShortname, true);
        if (triedShortname.length() == 0)
        {
            subject = FileUtil.normalizeText(subject);
            CommandLine cmd = new CommandLine(subject, " "); //$NON-NLS-1$
            StringBuffer sbuf = new StringBuffer();
            int count = 0;
            // Only subjects with two or more space-separated tokens try the word-joining route; a
            // single-token subject goes straight to the fallback below.
            if (cmd.countTokens() > 1)
            {
                for (int i = 0; i < cmd.countTokens(); i++)
                {
                    if (cmd.getToken(i).length() > 3) {
                        count++;
                        sbuf.append(cmd.getToken(i)); 
                    }

                    // The check runs after the append, so at most three long tokens are joined.
                    // For the tokens "our", "spring", "menu", "ideas", the loop skips "our" and
                    // joins the other three into "springmenuideas".
                    if (count > 2) //Stop after three tokens longer than three characters
                        break;
                }
            }
            
            // At least two long tokens are needed. With only one, for example "new menu", the
            // whole subject without whitespace is used instead ("newmenu").
            if (count >= 2) {
                triedShortname = sbuf.toString();
            } else {
                triedShortname = FileUtil.removeWhitespace(subject, true);
            }
        }

        if (triedShortname == null || triedShortname.isEmpty())
            triedShortname = StringCipher.decode(""); //$NON-NLS-1$

        // The suffix keeps a short name from being only digits, so it cannot be taken for a
        // numeric page ID.
        if (FileUtil.isNumeric(triedShortname))
        {
            //A purely numeric short name gets a suffix
            triedShortname += "";  //$NON-NLS-1$
        }

        String candidate = triedShortname;
        // If "springmenu" is taken, the next tries are "springmenu1", then "springmenu2", and so
        // on. The suffix is added to the base name, not stacked onto the last try.
        for (int i = 1; i <= 10000; i++)
        {
            ExMAPPING m = new ExMAPPING(dbConnection);
            try
            {
                boolean fetched = m.fetchByShortName(candidate, siteName);
                if (fetched == false)
                    return candidate;

                // The candidate changes only after a successful lookup finds a clash.
                candidate = triedShortname + i;
            }
            catch (SQLException e)
            {
                // After a SQLException the candidate is not changed, so the same name is tried
                // again on the next pass.
                LoggingFW.log(40000, this, e.getMessage(), e);
            }
        }

        //Should never come here
        LoggingFW.log(40000, this, StringCipher.decode(""), new Throwable()); //$NON-NLS-1$
        return triedShortname;
    }


    /**
     * Returns the lowercased link part of a matched attribute, or null when the match holds
     * neither of two fixed markers or ends with one of three allowed suffixes. A non-null result
     * is what collectLinkErrors reports.
     */
    private String extractLink(String link)
    {
        if (link == null || link.isEmpty())
            return null;

        String compositeLink = link.toLowerCase();
        // This cheap substring test skips the regex for matches that cannot contain a link.
        if (compositeLink.indexOf(StringCipher.decode("")) == -1 && compositeLink.indexOf(StringCipher.decode("")) == -1) //$NON-NLS-1$ //$NON-NLS-2$
            return null;

        // From here on the text is the regex result, not the whole attribute, so the suffix test
        // applies only to the extracted link.
        compositeLink = RegexUtils.findFirst(compositeLink, StringCipher.decode("")); //$NON-NLS-1$
        // Any of the three suffixes makes the link allowed.
        if (compositeLink.endsWith(StringCipher.decode("")) || compositeLink.endsWith(StringCipher.decode("")) || compositeLink.endsWith("")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return null;
        
        return compositeLink;
    }


    /**
     * Routes the request by its action parameter and returns true in every case, including unknown
     * actions, which get an internal server error. Create and update also call saveSettings
     * afterwards, whether or not the save worked.
     */
    @Override
    public boolean handle()
    {
        String action = request.getParameter(StringCipher.decode("")); //$NON-NLS-1$
        String siteName = SiteResolver.getInstance().getSiteName(request);
        if (action == null)
        {
            // The trial limit is checked only before showing a new form; createPage does not check
            // it again.
            boolean permitted = checkTrialLimit();
            if (permitted == false)
                return true;

            this.showPageForm(siteName);
            return true;
        }
        else if (action.equals(StringCipher.decode("")))
        {
            // saveSettings runs after createPage has already dispatched or forwarded, so it can
            // only change stored settings, not the response.
            this.createPage(siteName);
            this.saveSettings();
            return true;
        }
        else if (action.equals(StringCipher.decode("")))
        {
            this.updatePage(siteName);
            this.saveSettings();
            return true;
        }
        else if (action.equals(StringCipher.decode("")))
        {
            this.showEditPage(siteName, false);
            return true;
        }
        else if (action.equals(StringCipher.decode("")))
        {
            //Verify this deletion - next step
            this.confirmDelete();
            return true;
        }
        else if (action.equals(StringCipher.decode("")))
        {
            this.showEditPage(siteName, true);
            return true;
        }
        else if (action.equals(StringCipher.decode("")))
        {
            this.deletePageRange(siteName);
            return true;
        }

        // Only reached when the action matches none of the known values.
        displayInternalServerError();
        return true;
    }
}
