/*
 * Runs a trial site install for one template, reusing the new-site wizard of AddNewSite. handle
 * requires a template parameter: with no step parameter it calls displayStepOne, with the
 * questionnaire step it defers to handleQuestionaire, and with any other step it returns without
 * output. displayStepOne wipes and rebuilds a fixed test site named templateTestSite, stores its
 * context and site bean in the session and starts the variable questionnaire at index 0.
 * displayLastStep replaces the wizard's ending with a question whose target is the controller path
 * joined with a suffix and a request attribute.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.settings.SiteContext;
import com.velronia.sradef.util.SiteInstaller;
import com.velronia.sradef.util.SiteTemplates;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateRegistry;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class TestTemplate extends AddNewSite {



    @Override
    protected void displayLastStep() {
        String infoArea = StringDecoder.decode("");
        String controller = new StringBuilder(String.valueOf(StaticConfig.getInstance().getControllerPath())).append(StringDecoder.decode("")).append(request.getAttribute(StringDecoder.decode(""))).toString();
        askQuestion(StringDecoder.decode(""), infoArea, controller);
    }





    protected void displayStepOne(String template) {

        String sourceDir = SiteTemplates.getInstance().getSitePath("templateTestSite");

        File testDir = new File(sourceDir);
        // Any existing test site is deleted first; if the deletion fails, the step logs it,
        // answers with an internal server error and stops before any install.
        if (testDir.exists() && ! CommonUtil.deleteRecursively(testDir)) {
            LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(sourceDir).toString());
            displayInternalServerError();
            return;
        }

        // The template found by name supplies the variables that are put into the context and
        // passed on to importTemplate.
        Template templateBean = TemplateRegistry.getInstance().findByName(template);

        ExSITE targetSite = new ExSITE(null);
        targetSite.setDIRNAME("templateTestSite");
        targetSite.setSITENAME("templateTestSite");
        targetSite.setSTATUS("");

        SiteContext ptd = new SiteContext();

        // The context gets fixed values, except that the title is the template name; its name,
        // address, title and variables are the arguments given to importTemplate.
        ptd.setSiteHost(StringDecoder.decode(""));
        ptd.setSiteRoot("password");
        ptd.setSiteName("templateTestSite");
        ptd.setSiteTitle(template);
        ptd.setSiteAddress("Other");
        ptd.setSites(templateBean.getVariables());
        SiteTemplates.getInstance().importTemplate(ptd.getSiteName(), ptd.getSiteAddress(), ptd.getSiteTitle(), ptd.getSites());

        // Create the test site
        SiteInstaller st = new SiteInstaller();
        try {
            // An install failure is only logged, so the session is still updated and the
            // questionnaire is still shown.
            st.installSite(targetSite);
        } catch (IOException e) {
            LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
        }

        // Update template context
        request.getSession().setAttribute("newSiteDataHolder", ptd);

        // Perist site details
        request.getSession().setAttribute("sessionsite", targetSite);

        response.addHeader(StringDecoder.decode(""), StringDecoder.decode(""));

        // Go and display the variable questionaire
        displayVariableQuestionaire(ptd, 0);
    }

    /**
     * @see com.velronia.sradef.servlet.helper.RequestHandler#handle()
     */
    @Override
    public boolean handle() {

        // Get what step the user reached
        String template = request.getParameter(StringDecoder.decode(""));
        String stpi = request.getParameter(StringDecoder.decode(""));

        if (template == null || template.length() == 0) {
            // This is totally wrong form parameters
            displayError(StringDecoder.decode(""), StringDecoder.decode(""));
            return true;
        }

        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        request.setAttribute(StringDecoder.decode(""), template);

        // Display the first step
        if (stpi == null || stpi.length() == 0) {
            // A missing or empty step parameter marks the first request for this template.
            displayStepOne(template);
            return true;
        }

        // Handle questionaire
        if (stpi.equals(StringDecoder.decode(""))) {
            handleQuestionaire();
            return true;
        }

        // Any thing else?
        return true;
    }


}
