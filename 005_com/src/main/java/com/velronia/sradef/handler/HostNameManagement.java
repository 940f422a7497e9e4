/*
 * Lists, adds and deletes host names for sites, using ExDOMAINS records and DefaultDomainList
 * queries. handle() clears the flash message and picks an action from a request parameter. Saving
 * and deleting always end by calling listHostNames(), so each action renders the same list page.
 * The site comes from SiteTemplates when one is in context. Otherwise listing covers all sites,
 * saving reads the site from the request, and deleting removes the host from every site.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.db.DefaultDomainList;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.FlashMessage;
import com.velronia.sradef.util.AppProperties;
import com.velronia.sradef.util.SiteTemplates;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class HostNameManagement extends BaseRequestHandler {

    /**
     * If a site has fewer host names than this value, renaming is hidden.
     */
    private static int minHostNameCount = 3;

    /**
     * Doubles single quotes so the value stays inside a quoted SQL string literal.
     */
    private static String quoteLiteral ( final String value ) {
        // For example, it's becomes it''s, which SQL reads back as a single quote inside the
        // literal.
        return value.replace( "'", "''" );
    }

    private void saveHostName () {
        final String siteName = SiteTemplates.getInstance().getSiteName( request );

        String newHost = request.getParameter( StringDecoder.xorDecode( "" ) );

        // No new host name is provided. List the host names.
        if ( ( newHost == null ) || newHost.isEmpty() ) {
            listHostNames();
            return;
        }

        String targetSite = null;

        // With no site in context the caller chooses the target site through a request parameter;
        // otherwise the context site always wins over any parameter.
        if ( ( siteName == null ) || siteName.isEmpty() ) {
            // No site in context; take the site name from the request.
            targetSite = request.getParameter( StringDecoder.xorDecode( "" ) );
        } else {
            targetSite = siteName;
        }

        final ExDOMAINS exDom = new ExDOMAINS( dbConnection );
        exDom.setCREATEDON( new Timestamp( System.currentTimeMillis() ) );
        exDom.setHOSTNAME( newHost );
        exDom.setSITENAME( targetSite );
        exDom.insert();

        // Re-renders the list after the insert, so the new host appears without a separate
        // request.
        listHostNames();
    }

    private void listHostNames () {
        final String siteName = SiteTemplates.getInstance().getSiteName( request );

        final DefaultDomainList dl = new DefaultDomainList( dbConnection );
        final List<String> dnames = new ArrayList<String>();

        // Maps a null site to the empty string, so the checks below only test isEmpty() to choose
        // between all-sites and single-site mode.
        String matchSite = siteName != null ? siteName : "";
        int subTotal = 0;
        try {
            if ( matchSite.isEmpty() ) {
                subTotal = dl.loadAll();
            } else {
                // Single-site mode passes a query fragment with the site name quoted through
                // quoteLiteral to load only that site's records.
                subTotal = dl.load( new StringBuilder( StringDecoder.xorDecode( "" ) ).append( quoteLiteral( matchSite ) ).append( "" )
                        .toString() );
            }
        } catch ( final SQLException e ) {
            LoggingFW.log( 40000, this, e.getMessage(), e );
            displayInternalServerError();
            return;
        }
        // The load result counts the records found. The do-while reads current() before moving, so
        // it only starts once at least one record exists; with a count of zero it would otherwise
        // read an empty list.
        if ( subTotal > 0 ) {
            do {
                final ExDOMAINS exd = dl.current();
                if ( matchSite.isEmpty() ) {
                    dnames.add( exd.getHOSTNAME().toLowerCase() );
                } else {
                    if ( exd.getHOSTNAME() != null ) {
                        // In single-site mode, host names ending with the base domain are left out
                        // after both sides are lowercased, so the list holds only the site's extra
                        // host names.
                        if ( exd.getHOSTNAME().toLowerCase().endsWith( AppProperties.getInstance().getBaseDomain().toLowerCase() ) ) {
                            // Host names under the base domain are not listed
                        } else {
                            dnames.add( exd.getHOSTNAME().toLowerCase() );
                        }
                    }
                }
            } while ( dl.moveNext() );
        }

        // Sorts the lowercased names alphabetically, so the order on the page does not depend on
        // the database order.
        Collections.sort( dnames );

        // Check if the renaming facility needs to be hidden
        boolean hideRename = false;

        // Hides renaming when no site is in context or when the site has fewer than
        // minHostNameCount names. For example, with a count of 3, two names hide it and three
        // names show it.
        hideRename = ( matchSite.isEmpty() || ( dnames.size() < minHostNameCount ) );

        request.setAttribute( StringDecoder.xorDecode( "" ), dnames );
        request.setAttribute( StringDecoder.xorDecode( "" ), matchSite.isEmpty() );
        request.setAttribute( StringDecoder.xorDecode( "" ), hideRename );
        request.setAttribute( StringDecoder.xorDecode( "" ), minHostNameCount );
        // Combines the site name with the base domain to form the site's default host for display.
        request.setAttribute( StringDecoder.xorDecode( "" ),
                new StringBuilder( String.valueOf( matchSite ) ).append(
                        StringDecoder.xorDecode( "" ) ).append( AppProperties.getInstance().getBaseDomain() ).toString() );
        if ( ( siteName != null ) && ( !siteName.isEmpty() ) ) {
            request.setAttribute( StringDecoder.xorDecode( "" ), siteName );
        } else {
            request.setAttribute( StringDecoder.xorDecode( "" ), StringDecoder.xorDecode( "" ) );
        }

        dispatchToJsp( StringDecoder.xorDecode( "" ) );
    }

    @Override
    public boolean handle () {
        String action = request.getParameter( StringDecoder.xorDecode( "" ) );

        // Resets the flash message before any action runs, so a message from an earlier request is
        // not shown again.
        FlashMessage.setMessage( request, StringDecoder.xorDecode( "" ) );

        if ( ( action == null ) || action.isEmpty() ) {
            listHostNames();
        } else if ( action.equals( StringDecoder.xorDecode( "" ) ) ) {
            saveHostName();
        } else if ( action.equals( StringDecoder.xorDecode( "" ) ) ) {
            deleteHostName();
        } else {
            displayError( StringDecoder.xorDecode( "" ), StringDecoder.xorDecode( "" ) );
        }

        // Returns true for every action, including unknown ones that were answered with an error
        // page.
        return true;
    }

    private void deleteHostName () {
        final String siteName = SiteTemplates.getInstance().getSiteName( request );
        final String deleteHost = request.getParameter( StringDecoder.xorDecode( "" ) );

        // No delete host name is provided. List the host names.
        if ( ( deleteHost == null ) || deleteHost.isEmpty() ) {
            listHostNames();
            return;
        }

        try {
            // With no site in context, every record for the host is loaded and deleted, whatever
            // site it belongs to.
            if ( ( siteName == null ) || siteName.isEmpty() ) {
                // No site in context: delete every record matching the host
                final DefaultDomainList dl = new DefaultDomainList( dbConnection );
                if ( dl.load( new StringBuilder( StringDecoder.xorDecode( "" ) ).append( quoteLiteral( deleteHost ) ).append( "" ).toString() ) > 0 ) {
                    do {
                        final ExDOMAINS exd = dl.current();
                        exd.delete();
                    } while ( dl.moveNext() );
                }
                // Returns right after listing, so the listHostNames() call at the end of the
                // method does not render the page a second time.
                listHostNames();
                return;
            } else {
                final ExDOMAINS exd = new ExDOMAINS( dbConnection );
                // With a site in context, only the record matching both the site and the host is
                // deleted; if there is no match, nothing changes.
                if ( exd.fetchBySiteNameAndHost( siteName, deleteHost ) ) {
                    exd.delete();
                }
            }
        } catch ( final SQLException e ) {
            // A database failure is only logged, and the list is still rendered below so the user
            // sees the current state.
            LoggingFW.log( 40000, this, e.getMessage(), e );
        }

        listHostNames();
    }
}
