package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class TreeBuilder extends CategoryList
    {


    /**
     * Creates the indentation for a line of the given level.
     *
     * @param level      Level of line (category) to be output
     */
    private String indent (int level)
        {
        StringBuffer sb = new StringBuffer();

        for (int i=1; i<=level; i++)
            sb.append(StringDecoder.decode(""));  // hard coded

        return sb.toString();
        }


    /**
     * Recursively goes through the categories to build the tree.
     *
     * @param   sb            A cumulative string to which new lines are appended
     * @param   startingPID   The parent ID to start off. During the first run, this is always -1
     * @param   level         Level of the parent, initially 0
     * @param   gotoPID       Currently selected category PID. This entry gets an extra marker.
     * @param   instNum       If not empty, added to the query in host based mode
     * @return                The initial StringBuffer passed to this function
     */
    private StringBuffer appendTree (StringBuffer sb, int startingPID, int level, 
        int gotoPID, String instNum) 
            throws SQLException
        {

        Statement statement;
        ResultSet resultSet;
        String query;

        statement = connection.createStatement();
        
        if (StaticConfig.getInstance().isHostBased())
            {
            if (instNum != null && instNum.length() != 0) 
                query = StringDecoder.decode("")  // hard coded
                    + startingPID + StringDecoder.decode("")  // hard coded
                    + instNum + StringDecoder.decode("");  // hard coded
            else
                query = StringDecoder.decode("")  // hard coded
                    + startingPID + StringDecoder.decode("");  // hard coded
                }
        else
            query = StringDecoder.decode("")  // hard coded
                    + startingPID;

        resultSet = statement.executeQuery (query);

        String in = indent(level);
        String note;

        while (resultSet.next())
            {
            int v = Integer.parseInt(resultSet.getString(1));
            note = "";
            if (v == gotoPID)
                note = StringDecoder.decode("");  // hard coded
                
            sb.append (StringDecoder.decode("")  // hard coded
                + v + note + StringDecoder.decode("")  // hard coded
                + in + resultSet.getString(2));  // hard coded

            level++;
            sb = appendTree (sb, Integer.parseInt(resultSet.getString(1)), 
                                level, gotoPID, instNum);  // recursion
            level = 0;
            }

        resultSet.close();
        statement.close();
        level = 0;

        return sb;
        }


    /**
     *  Gets the tree with the given category marked.
     */
    public String getTree (int selectedPid, String instNum)
        {
        try
            {
            StringBuffer sb = new StringBuffer();

            sb.append(StringDecoder.decode(""));   //hardcoded
            sb = appendTree (sb, -1, 0, selectedPid, instNum);

            return sb.toString();
            
        } catch (SQLException ex) {
            LoggingFW.log (40000, this, 
                StringDecoder.decode(""), ex); // hard coded
            return "";
            }
        }


    /**
     *  Get the tree from all categories. 
     *
     *  @param instNum           Instance number, may be null or empty.
     */
    public String getTreeAll (String instNum)
        {
        try
            {
            StringBuffer sb = new StringBuffer();

            sb.append(StringDecoder.decode(""));  // hardcoded.
            sb = appendTree (sb, -1, 0, -2, instNum);   // -2 disables the highlighting

            return sb.toString();
            
        } catch (SQLException ex) {
            LoggingFW.log (40000, this, 
                StringDecoder.decode(""), ex); // hard coded
            return "";
            }
        }


     /**
      * Constructor
      *
      * @param connection  Database connection
      */
    public TreeBuilder(Connection connection)
        {
        super (connection);

        }


    }
