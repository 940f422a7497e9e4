/*
 * Reads an optional XML file in the config directory holding an extra monthly and annual cost, a
 * currency code and a note. The constructor loads the file at once, so an instance reflects the
 * file as it was at creation; submitRenewal creates a fresh instance for each attempt. A missing
 * file leaves both costs at 0 and the strings null.
 */
package com.velronia.xeams.renewal;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.xeams.config.AppConfig;

import unnamed.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SupplementalCostConfig {
	private static final String MONTHLY_COST_KEY = "";
	private static final String ROOT_ELEMENT = "supplementalCost";
	private static final String CURRENCY_CODE_KEY = "";
	private static final String ANNUAL_COST_KEY = "";
	private static final String NOTE_KEY = "";

	float monthlyCost;
	float annualCost;
	String supplementalCostNote;
	String currencyCode;

	public SupplementalCostConfig() {
		load();
	}

	public float getAnnualCost() {
		return this.annualCost;
	}

	/**
	 * Returns true if the supplemental cost file exists.
	 */
	public boolean isConfigured() {
		// The file is checked again on each call, so the result can disagree with the values
		// loaded earlier if the file was created or removed since.
		return getConfigFile().exists();
	}

	void load() {
		File configFile = getConfigFile();
		if (!configFile.exists()) {
			return;
		}
		try {
			InputStream fis = new FileInputStream(configFile);
			XmlConfig cfg = new XmlConfig(fis);
			if (cfg.isLoaded()) {
				String str = cfg.getValue(MONTHLY_COST_KEY);
				// A missing or unparsable value falls back to 0 through the default given to
				// strToFloat.
				this.monthlyCost = TGlob.strToFloat(str, 0f);

				str = cfg.getValue(ANNUAL_COST_KEY);
				this.annualCost = TGlob.strToFloat(str, 0f);

				this.currencyCode = cfg.getValue(CURRENCY_CODE_KEY);
				this.supplementalCostNote = cfg.getValue(NOTE_KEY);
			}
			fis.close();
		} catch (IOException e) {
			// A read error is logged with the file path, and the fields keep whatever was set
			// before the failure.
			LoggingFW.log(40000, this, StringDecoder.decode("") + configFile + StringDecoder.decode("") + e.getMessage());
		}
	}

	private File getConfigFile() {
		return new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
	}

	public String getNote() {
		return this.supplementalCostNote;
	}

	public float getMonthlyCost() {
		return this.monthlyCost;
	}

	void save() {
		// Writes the four keys under the supplementalCost root, replacing the existing file.
		XmlWriter x = new XmlWriter(ROOT_ELEMENT);
		x.addTextElement(MONTHLY_COST_KEY, "");
		x.addTextElement(ANNUAL_COST_KEY, "");
		x.addTextElement(CURRENCY_CODE_KEY, "");
		x.addTextElement(NOTE_KEY, "");
		x.savePretty(getConfigFile());
	}

	public String getCurrencyCode() {
		return this.currencyCode;
	}
}
