package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TwoFactorAuthManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.xeams.tfa.TotpTfaValidator;

import unnamed.StringDecoder;

/**
 * Generates pages which let the current user configure two-factor authentication (TFA).
 */
public class TwoFactorAuthConfig extends SynaManHandler
{
	/**
	 * Sets up a new TOTP record for the current user and displays the QRCode so that the user can setup
	 * the authenticator on his mobile.
	 */
	private void setupTotp()
	{
		final boolean enabled = true;
		
		// Now get the existing record (if any)
		TFARecord record = TwoFactorAuthManager.getInstance().getRecord( worker.getCurrentUserName() );
		boolean isNew = false;
		if ( record == null )
		{
			// If the record is not set then set it up
			final TotpTfaValidator validator = new TotpTfaValidator();
			StringBuffer qrCodeBuffer = new StringBuffer();
			final String qrCodeLocation = validator.generateSecret( request, worker.getCurrentUserName(), 
					qrCodeBuffer );
			record = new TFARecord();
			record.setUserId( worker.getCurrentUserName() );
			record.setTfaData( qrCodeLocation );
			isNew = true;
		}

		record.setActive( enabled );
		record.setTfaType( TFARecord.TFAType.tfaTotp );
		
		if ( isNew )
		{
			TwoFactorAuthManager.getInstance().addRecord( record );
		}
		TwoFactorAuthManager.getInstance().saveRecords();
		request.setAttribute( StringDecoder.decode(""), 
				StringDecoder.decode("") );
		// Show the TOTP page with the data configured above
		showRecord( record );
	}
	
	/**
	 * Configures a TFA record for the current user. The type is always set to Email. 
	 */
	private void configureEmailTfa()
	{
		final String selectedEmailAddress = request.getParameter( "" );
		boolean enabled = request.getParameter( StringDecoder.decode("") ) != null;
		
		if ( AppConfig.getInstance().getBooleanValue( "" ) )
		{
			enabled = true;
		}
		
		// If a TFA is being enabled then the email address is required. Disable check
		// are not required
		if ( ( enabled ) && ( ( selectedEmailAddress == null ) || ( selectedEmailAddress.isEmpty() ) ) )
		{
			request.setAttribute( "", 
					StringDecoder.decode("") );
			showStatus();
			return;
		}
		
		if ( ( enabled ) && ( !MailUtils.isValidEmailAddress( selectedEmailAddress ) ) )
		{
			request.setAttribute( "", 
					StringDecoder.decode("") );
			showStatus();
			return;
		}
		
		
		TFARecord record = TwoFactorAuthManager.getInstance().getRecord( worker.getCurrentUserName() );
		boolean isNew = false;
		if ( ( record == null ) || ( record.getTfaType() != TFARecord.TFAType.tfaEmail) )
		{
			if ( !enabled )
			{
				if ( record != null )
				{
					record.setActive( false );
					TwoFactorAuthManager.getInstance().saveRecords();
				}
				request.setAttribute( StringDecoder.decode(""), 
						StringDecoder.decode("") );
				showStatus();
				return;
			} else
			{
				record = new TFARecord();
				record.setUserId( worker.getCurrentUserName() );
				isNew = true;
			}
		}
		
		record.setActive( enabled );
		record.setTfaData( selectedEmailAddress );
		record.setTfaType( TFARecord.TFAType.tfaEmail );
		
		if ( isNew )
		{
			TwoFactorAuthManager.getInstance().addRecord( record );
		}
		TwoFactorAuthManager.getInstance().saveRecords();	
		
		request.setAttribute( StringDecoder.decode(""), 
				StringDecoder.decode("") );			

		
		showStatus();		
	}
	
	/**
	 * Gets the TFA record of the current user and calls showRecord() to display it. If there
	 * is no record then null is passed to showRecord().
	 */
	private void showTfaRecord()
	{
		// Get the existing record (if any)
		final TFARecord record = TwoFactorAuthManager.getInstance().getRecord( worker.getCurrentUserName() );
		showRecord( record );
	}
	
	/**
	 * Configures a TOTP record for the current user by adding it to the TfaManager
	 */
	private void configureTotp()
	{
		boolean enabled = request.getParameter( StringDecoder.decode("") ) != null;
		
		if ( AppConfig.getInstance().getBooleanValue( "" ) )
		{
			enabled = true;
		}
		
		// Now get the existing record (if any)
		TFARecord record = TwoFactorAuthManager.getInstance().getRecord( worker.getCurrentUserName() );
		boolean isNew = false;
		if ( ( record == null ) || 
			 ( record.getTfaType() != TFARecord.TFAType.tfaTotp ) )
		{
			LoggingFW.log( 20000, this, getAllRequestParametersWithValue() );
			if ( !enabled )
			{
				// If the request was to disable then the existing record (if any) 
				// will be disabled
				if ( record != null )
				{
					record.setActive( enabled );
					TwoFactorAuthManager.getInstance().saveRecords();
				}
				request.setAttribute( StringDecoder.decode(""), 
						StringDecoder.decode("") );
				showStatus();
				return;
			} else
			{
				// If the record is not set then set it up. But this will be done
				// only when the TFA is being enabled
				final TotpTfaValidator validator = new TotpTfaValidator();
				StringBuffer qrCodeBuffer = new StringBuffer();
				final String qrCodeLocation = validator.generateSecret( request, worker.getCurrentUserName(), 
						qrCodeBuffer );
				record = new TFARecord();
				record.setUserId( worker.getCurrentUserName() );
				record.setTfaData( qrCodeLocation );
				isNew = true;
			}
		}
		record.setActive( enabled );
		record.setTfaType( TFARecord.TFAType.tfaTotp );
		
		if ( isNew )
		{
			TwoFactorAuthManager.getInstance().addRecord( record );
		}
		TwoFactorAuthManager.getInstance().saveRecords();
		// Show the TOTP page with the data configured above
		showRecord( record );
	}
	
	/**
	 * Shows the Time-Based One time Password (TOTP) setup form to the user
	 * @param record The record to be displayed; if null an error is shown instead
	 */
	private void showRecord( final TFARecord record )
	{
		if ( record == null )
		{
			LoggingFW.log( 40000, 
					this, StringDecoder.decode("") );
			request.setAttribute( "", 
					StringDecoder.decode("") );
			showStatus();
			return;
		}
		
		final String totpUri = TotpTfaValidator.buildOtpUrl( record.getUserId(), 
				record.getTfaData() );
		request.setAttribute( "uid", record.getUserId() );
		request.setAttribute( StringDecoder.decode(""), 
				record.getTfaData() );
		request.setAttribute( StringDecoder.decode(""), 
				totpUri );
		
		dispatchToJsp( StringDecoder.decode("") );		
	}
	
	@Override
	public boolean handle() 
	{
		super.handle();
		
		boolean forceEnabled = false;
		if ( AppConfig.getInstance().getStringValue( "", 
				StringDecoder.decode("") ).equals( StringDecoder.decode("") ) )
		{
			forceEnabled = true;
		}
		
		request.setAttribute( StringDecoder.decode(""), 
				( forceEnabled == true ) && ( LicBean.getInstance().isEntOrHigher() ) ?
						StringDecoder.decode("") : "" );
		request.setAttribute( StringDecoder.decode(""), worker.getCurrentUserName() );
		
		String action = request.getParameter( StringDecoder.decode("") );
		if ( action == null ) {
			showStatus();
		} else if ( action.equals( StringDecoder.decode("") ) )
		{
			routeAction();
		} else if ( action.equals( StringDecoder.decode("") ) )
		{
			showTfaRecord();
		} else if ( action.equals( StringDecoder.decode("") ) )
		{
			showSettings();
		} else if ( action.equals( StringDecoder.decode("") ))
		{
			setupTotp();
		} else
		{
			showStatus();
		}
		return true;
	}

	/**
	 * Takes the TFA setting from the request and saves it into the configuration
	 */
	private void saveTfaSetting()
	{
		boolean enabled = request.getParameter( StringDecoder.decode("") ) != null;
		
		try 
		{
			if ( AppConfig.getInstance().setConfigValue( "", 
										enabled + "" ) == false )
			{
				AppConfig.getInstance().addConfigValue( "", 
						enabled + "", (short) 4 );
			}
		} catch (InvalidInputException e) 
		{
			LoggingFW.log( 40000, 
					this, StringDecoder.decode("") + e.getMessage() );
		}		
	}
	
	/**
	 * Displays the enforce settings and accepts commands for saving the settings
	 * 
	 */
	private void showSettings()
	{
		// User should be an admin in order to perform this
		if ( this.worker.getAuthorizationLevel() < 2 )
		{
			showStatus(); 
			return;
		}
		
		String action = request.getParameter( StringDecoder.decode("") );
		if ( ( action != null ) && ( action.equals( StringDecoder.decode("") ) ) )
		{
			saveTfaSetting();
		}
		request.setAttribute( StringDecoder.decode(""), 
				AppConfig.getInstance().getBooleanValue( "" ) + "" );
		dispatchToJsp( StringDecoder.decode("") );
	}
	/**
	 * Routes the action performed by the user for the current page
	 */
	private void routeAction()
	{
		String action = request.getParameter( StringDecoder.decode("") );
		if ( action == null )
		{
			showStatus();
			return;
		}
		
		if ( action.equals( "" ) )
		{
			configureEmailTfa();
		} else if ( action.equals( StringDecoder.decode("") ) )
		{
			configureTotp();
		}
	}

	/**
	 * Checks if the user already has an active TFA record. If so then it is shown on the screen
	 * 
	 */
	private void showStatus()
	{
		final TFARecord record = TwoFactorAuthManager.getInstance().getRecord( worker.getCurrentUserName() );
		if ( ( record == null ) || ( !record.isActive() ) )
		{
			request.setAttribute( StringDecoder.decode(""), "" );
			request.setAttribute( StringDecoder.decode(""), "" );
		} else
		{
			request.setAttribute( StringDecoder.decode(""), record.getTfaTypeAsString() );
			request.setAttribute( StringDecoder.decode(""), record.getTfaData() );
			request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
		}
		
		if ( AppConfig.getInstance().getBooleanValue( "" ) )
		{
			request.setAttribute( StringDecoder.decode(""), 
					StringDecoder.decode("") );
			request.setAttribute( StringDecoder.decode(""), 
					StringDecoder.decode("") );
		}
		dispatchToJsp( StringDecoder.decode("") );
	}
}
