package com.valvalia.enterprise.sbh.model.tasks;

import com.comnitel.ant.CTTask;
import com.comnitel.config.ConfigurationManagerFactory;
import com.comnitel.config.spi.ConfigurationManager;
import com.comnitel.config.url.URLPropertiesConfiguration;
import com.valvalia.util.uuid.impl.UpdateService;
import com.watchmark.common.util.WmSqlUtil;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.tools.ant.BuildException;

public class UpdateUUIDsBusyHourTask extends CTTask {

	private boolean createSchema = false;
	public void setSchema(String schema) {
		if (schema != null && schema.length() > 0) {
			createSchema = Boolean.valueOf(schema).booleanValue();
		}
	}

	/**
	 * Actually do the work
	 *
	 * @exception BuildException
	 *                Thrown if some failure occurs with the job.
	 */
	public void execute() {
		try {
			List results = updateUUIDs(createSchema);

			StringBuffer output = new StringBuffer();
			output.append(results.get(0)).append(" PEG/PCALC field(s) were updated").append("\n");
			output.append(results.get(1)).append(" UDC field(s) were updated").append("\n");
			output.append(results.get(2)).append(" SBH field(s) were updated").append("\n");
			log(output.toString());
		} catch (Exception e) {
			String message = e.getLocalizedMessage();
			System.out.println(message);
			throw new BuildException(message);
		}
	}// execute

	
	public List updateUUIDs(boolean createSchema) throws RemoteException {
		Connection connection = null;
		List results = new ArrayList();
		try {
			connection = getConnection();
			
	        UpdateService updateService = new UpdateService(connection);
	        updateService.setAutoCommit(false);
	        if (createSchema) {
	        	updateService.dropSBHSchema();
	        	updateService.createSBHSchema();
	        }

	        results.add(new Integer(updateService.updateTechpackUUIDs()));
	        results.add(new Integer(updateService.updateUDCUUIDs()));
	        results.add(new Integer(updateService.updateSBHUUIDs()));

	        if (createSchema) {
	        	updateService.applySBHConstraints();
	        }
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			WmSqlUtil.closeConnection(connection);
		}
		return results;
	}// updateUUIDs
	
	

    /**
     * Name of the DbConnection configuration (or a JDBC URL) and the
     * data source created from it
     */
    private String dbConnection = null;
    private OracleDataSource dataSource = null;

    /**
     * Initialization method.
     *
     */
    public void init() {
    }

    /**
     * Setter that uses the string passed in as the name of
     * the DbConnection configuration.
     *
     * @param s Name of the DbConnection
     */
    public void setDbConnection(String s) {
        dbConnection = s;
    }

    /**
     * Gets a connection to the database.
     *
     * @throws BuildException
     *            upon error
     * @return A valid connection to the database specified in the
     *         <code>setDbConnection</code> method. The
     *         caller is responsible for closing the connection.
     */
    public Connection getConnection() {
        Connection conn = null;

        try {
            setupDataSource();

            conn = dataSource.getConnection();
        } catch (SQLException ex) {
            throw new BuildException("Unable to get a connection:" +
                ex.getMessage());
        }

        return conn;
    }

    /**
     * Uses the given DbConnection to setup a
     * OracleDataSource
     *
     * @throws SQLException When the data source cannot be created.
     */
    private void setupDataSource() throws SQLException {
        if (dataSource != null) {
            return;
        }

        Properties props = null;

        ConfigurationManager cm = ConfigurationManagerFactory.getInstance();
        URLPropertiesConfiguration conf = null;
        
        String user = null;
        String password = null;
        String url = null;

        if (dbConnection.startsWith("jdbc:")) {
            url = dbConnection;
        } else {
            try {
                conf = (URLPropertiesConfiguration)cm.lookup("dbconnection",
                        dbConnection);
            } catch (Exception e) {
                throw new BuildException("Error accessing dbconnection \"" +
                    dbConnection + "\"", e);
            }
            
            if (conf == null) {
                throw new BuildException("Could not find dbconnection \"" +
                    dbConnection + "\"");
            }
            props = conf.getProperties();

            url = "jdbc:oracle:thin:@" +
                    props.getProperty("com.comnitel.dbconnection.host", "") +
                    ":" + props.getProperty("com.comnitel.dbconnection.port", "") +
                    ":" + props.getProperty("com.comnitel.dbconnection.sid", "");
            user = props.getProperty("com.comnitel.dbconnection.user", "");
            password = props.getProperty("com.comnitel.dbconnection.password", "");
        }

        dataSource = new oracle.jdbc.pool.OracleDataSource();
        dataSource.setURL(url);
        if (user != null) {
            dataSource.setUser(user);
        }
        if (password != null) {
            dataSource.setPassword(password);
        }
        
    }
	
	
}// UpdateUUIDsBusyHourTask
