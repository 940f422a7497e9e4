package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.QueryUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class StringListQuery extends MappingTable
    {


    /**
     * Returns a list of strings selected by a query.
     * @param query           A complete SQL query
     * @return List of string. Each item is one matching string.
     */
    public List<String> queryStrings(String query) 
        {
        query = StringDecoder.decode("") + QueryUtil.prepare (query) + 
               StringDecoder.decode(""); // hard coded
               
        try {
            Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(query);

            List<String> list = new ArrayList<String>();
            while (resultSet.next()) 
                {
                list.add(resultSet.getString(1));
                }

            resultSet.close();
            statement.close();

            return list;

        } catch (SQLException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            }

        return null;
        }


   /**
    * Always returns 0.
    */
    public int count (String whereClause) 
        {
        return 0;
        }
        





    /**
     * Constructor
     */
    public StringListQuery(Connection connection)
        {
        super (connection);

        }


    }
