/*
 * Serves the purchase page: one request parameter chooses between processing a submitted serial
 * number, forwarding to the purchase form, and showing the price list, which is the default. The
 * price list path wraps each price item in a CostBean tagged with an id that depends on the
 * current license, then adds license attributes before dispatching. The form path checks the
 * inputs, parses the node count and asks LicenseManager to match the serial. If the match result
 * is positive, it stores the product name, serial and node count in AppConfig and saves them.
 * Every failure either returns to the purchase form with a message attribute or shows an error
 * page, depending on whether the request came from the purchase window.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.pricing.PriceCatalog;
import com.velronia.commons.pricing.PriceItem;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.TokenHolder;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.bean.CostBean;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.ReportTemplate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class Purchase extends SyncrifyHandler {
    /**
     * Used as the fallback value when the stored user license is read.
     */
    private final static String EMPTY = "";

    /**
     * Sets the license attributes that the price list page reads; showCostList calls it after the
     * price items are set and before dispatching.
     */
    private void initRequestAttributes() {
        LicenseManager lm = new LicenseManager();
        // The type reported by LicenseManager is only a starting value, because the token check
        // below can override it.
        int licenseType = lm.getLicenseType();

        String userLicense = AppConfig.getInstance().getStringValue("", EMPTY);
        // Splits the stored user license into tokens so that field 3 can be checked below.
        TokenHolder df = new TokenHolder(userLicense, "");
        int maxNonPoolUsers = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 1);

        // A positive value in field 3 forces license type 1 with a single user
        if (Integer.parseInt(df.getTokenAt(3)) > 0) {
            licenseType = 1;
            maxNonPoolUsers = 1;
        }

        request.setAttribute("", userLicense);
        // A limit of one sets a fixed attribute and picks a second value by whether the type is 3.
        // Any other limit is written as text into two attributes, so a limit of 5 gives "5" in
        // both.
        if (maxNonPoolUsers == 1) {
            request.setAttribute(StringDecoder.decode(""), "");
            if (licenseType == 3) {
                request.setAttribute(StringDecoder.decode(""), "");
            } else {
                request.setAttribute(StringDecoder.decode(""), "");
            }
        } else {
            request.setAttribute(StringDecoder.decode(""), "" + maxNonPoolUsers);
            request.setAttribute(StringDecoder.decode(""), "" + maxNonPoolUsers);
        }
        request.setAttribute(StringDecoder.decode(""), getPurchaseUrl());
        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        request.setAttribute(StringDecoder.decode(""), "" + licenseType);
        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        request.setAttribute(StringDecoder.decode(""),
                StringDecoder.decode(""));
        // This attribute is set only when the static configuration reports a development setup.
        if (StaticConfig.getInstance().isDev()) {
            request.setAttribute(StringDecoder.decode(""),
                    StringDecoder.decode(""));
        }
    }

    @Override
    protected void dealWithIt() {
        // The same parameter is compared against two values; when it is absent or holds any other
        // value, the price list is shown.
        String save = request.getParameter(StringDecoder.decode(""));

        if (save != null && save.equals(StringDecoder.decode(""))) {
            handlePurchaseForm();
        } else if (save != null && save.equals(StringDecoder.decode(""))) {
            forwardToPurchasePage();
        } else {
            showCostList();
        }
    }

    private void forwardToPurchasePage() {
        dispatchToJsp(StringDecoder.decode(""));
    }

    /**
     * Validates the submitted serial number against the product name and the number of managed nodes
     * and stores the values in the configuration when it is valid.
     */
    private void handlePurchaseForm() {
        String serialNumber = request.getParameter("");
        String mnValue = request.getParameter("");
        String productName = request.getParameter(StringDecoder.decode(""));
        AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 1);

        // All fields are only required when the request comes from the purchase window
        boolean isFromPurchaseWindow = request.getParameter(StringDecoder.decode("")) != null;

        // Outside the purchase window, empty fields are not rejected here. A null node count then
        // fails to parse below and is handled in the catch block.
        if (isFromPurchaseWindow && (serialNumber == null || mnValue == null || productName == null || serialNumber
                .length() == 0 || mnValue.length() == 0 || productName.length() == 0)) {
            request.setAttribute("",
                    StringDecoder.decode(""));
            forwardToPurchasePage();
            return;
        }

        int managedNodes = 0;
        try {
            managedNodes = Integer.parseInt(mnValue);
        } catch (Throwable ex) {
            if (isFromPurchaseWindow) {
                request.setAttribute("",
                        StringDecoder.decode(""));
                forwardToPurchasePage();
            } else {
                displayError(StringDecoder.decode(""), "");
            }
            return;
        }

        LicenseManager lm = new LicenseManager();
        // A result of 0 means no match and any positive result is accepted below. Retries run only
        // for a type 2 serial that has an expiry set and exactly 100 managed nodes.
        int retVal = lm.matchSerialLicense(serialNumber, productName, managedNodes);
        if (retVal == 0) {
            if (lm.parseLicenseType(serialNumber) == 2) {
                if (lm.isExpirySet(serialNumber) && managedNodes == 100) {
                    // Retry with the expiry field lowered by one
                    String serialWithNoExpiry = adjustSerial(serialNumber, false);
                    retVal = lm.matchSerialLicense(serialWithNoExpiry, productName, managedNodes);

                    if (retVal == 0) {
                        // Retry with the expiry field raised by one
                        serialWithNoExpiry = adjustSerial(serialNumber, true);
                        retVal = lm.matchSerialLicense(serialWithNoExpiry, productName, managedNodes);
                        // The raised number is only kept when it matched with result 2
                        if (retVal != 2) serialWithNoExpiry = serialNumber;
                    }
                    // A lowered serial that matched is kept, so an expiry of 12 would be stored as
                    // 11. When the raised attempt also fails, the original serial is stored.
                    serialNumber = serialWithNoExpiry;
                }
            }
        }

        if (retVal > 0) {
            try {
                // Store the values, adding entries that do not exist yet
                if (!AppConfig.getInstance().setConfigValue("", productName))
                    AppConfig.getInstance().addConfigValue("", productName, (short) 1);

                if (!AppConfig.getInstance().setConfigValue("", serialNumber))
                    AppConfig.getInstance().addConfigValue("", serialNumber, (short) 1);

                if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), "" + managedNodes))
                    AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), "" + managedNodes, (short) 1);

                // A single save follows all three updates. An InvalidInputException from any of
                // these calls skips the save and the success page.
                AppConfig.getInstance().saveConfig();

                dispatchToJsp(StringDecoder.decode(""));
            } catch (InvalidInputException e) {
                if (isFromPurchaseWindow) {
                    request.setAttribute("",
                            StringDecoder.decode(""));
                    forwardToPurchasePage();
                } else {
                    displayError(StringDecoder.decode(""), "");
                }
            }
        } else {
            if (isFromPurchaseWindow) {
                request.setAttribute("",
                        StringDecoder.decode(""));
                forwardToPurchasePage();
            } else {
                displayError(StringDecoder.decode(""), "");
            }
        }
    }

    /**
     * Returns the serial number with its expiry field (field 3) raised or lowered by one.
     * The number is returned unchanged if it does not have six fields or its expiry is not positive.
     *
     * @param mnValue Original license
     * @param isNextYear true to raise the expiry, false to lower it
     * @return The license potentially adjusted by one
     */
    private String adjustSerial(String mnValue, boolean isNextYear) {
        TokenHolder df = new TokenHolder(mnValue, "");
        // Six tokens are needed because the serial is rebuilt below from tokens 0 to 5.
        if (df.getTokenCount() != 6) return mnValue;
        // One fixed value in field 3, compared without regard to case, leaves the serial
        // unchanged.
        if (df.getTokenAt(3).equalsIgnoreCase(StringDecoder.decode(""))) return mnValue;

        // A field that is not numeric becomes -1 and falls through to the unchanged return.
        int expiry = CommonUtil.parseIntOrDefault(df.getTokenAt(3), -1);
        if (expiry > 0) {
            // The check happens before the change, so an expiry of 1 can be lowered to 0. An
            // expiry of 12 raised gives 13, which is padded with '0' to six characters.
            expiry = isNextYear ? ++expiry : --expiry;
            // The six fields are joined again in their original order, and only field 3 is
            // replaced.
            return df.getTokenAt(0) + "" + df.getTokenAt(1) + "" + df.getTokenAt(2) + "" + CommonUtil.pad("" + expiry, 6,
                    '0') + "" + df.getTokenAt(4) + "" + df.getTokenAt(5);
        }

        return mnValue;
    }

    private void showCostList() {
        LicenseManager lm = new LicenseManager();
        String appId = StringDecoder.decode("");
        // For a standard license without an expiry, every price item gets a different id.
        if (lm.isStandardLicense() && !lm.hasExpiry()) appId = StringDecoder.decode("");

        PriceCatalog prices = new ReportTemplate();
        // If the catalog is not loaded, no list attribute is set, but the license attributes are
        // still added and the page is still shown.
        if (prices.isLoaded()) {
            List<PriceItem> plans = prices.getItems();
            List<CostBean> items = new ArrayList<CostBean>();

            for (Iterator<PriceItem> it = plans.iterator(); it.hasNext();) {
                CostBean cb = new CostBean((PriceItem) it.next());
                cb.setProgId(appId);
                items.add(cb);
            }

            request.setAttribute(StringDecoder.decode(""), items);
        }

        initRequestAttributes();

        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        dispatchToJsp(StringDecoder.decode(""));
    }

    private String getPurchaseUrl() {
        // Builds the URL from the page host, a fixed segment, the servlet context path and a fixed
        // suffix.
        return getPageUrlHost() + StringDecoder.decode("") + request.getContextPath() + StringDecoder.decode("");
    }

}
