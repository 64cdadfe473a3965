/*
 * Creates five log tables, xs, rq, rs, ev and er, over a JDBC connection supplied by the caller.
 * Each create method prepares and runs its own CREATE TABLE statement, treats an error whose
 * message begins with object name already exists as success, and closes the statement in a finally
 * block. Calling the methods again against a schema that already holds the tables therefore
 * returns without error when the driver reports it that way. The public string constants spell out
 * the same column lists as the statements built inside the methods.
 */
package com.braledex.crossroads.iris.loader.tables;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class LoadDatabaseSchema {
  /**
   * Column layout for xs: date, time and tims integers for both request and response, client
   * address and port, connection and request references, host reference and status, method, URL,
   * response code, seven elps integers and server_name; remote_ip's 45 characters fit a textual
   * IPv6 address.
   */
  public static final String TABLE_XS = "create table xs " + "(date_reqs integer, "
      + "time_reqs integer, " + "tims_reqs integer, " + "date_resp integer, "
      + "time_resp integer, " + "tims_resp integer, " + "remote_ip varchar(45), "
      + "remote_port integer, " + "ref_conn char(12), " + "ref_reqs integer, "
      + "host_ref varchar(64), " + "host_sts char(10), " + "method varchar(10), "
      + "url varchar(255), " + "respcd char(3), " + "elps_all integer, " + "elps_rqt integer, "
      + "elps_rst integer, " + "elps_tot integer, " + "elps_wbt integer, " + "elps_hst integer, "
      + "elps_int integer, " + "server_name varchar(30) " + ")";
  /**
   * Request rows hold header and body lengths, up to 6144 characters of header data, the user
   * agent and a 64-character cookie.
   */
  public static final String TABLE_RQ = "create table rq " + "(date_reqs integer, "
      + "time_reqs integer, " + "tims_reqs integer, " + "remote_ip varchar(45), "
      + "remote_port integer, " + "ref_conn char(12), " + "ref_reqs integer, "
      + "method varchar(10), " + "url varchar(255), " + "len_hdr integer, " + "len_bdy integer, "
      + "dta_hdr varchar(6144), " + "user_agent varchar(512), "+ "cookie varchar(64), "+ "server_name varchar(30) " + ")";
  /**
   * Response rows add content type and encoding, a single elps_trx timing, and both the cookie and
   * the set_cookie value.
   */
  public static final String TABLE_RS = "create table rs " + "(date_resp integer, "
      + "time_resp integer, " + "tims_resp integer, " + "remote_ip varchar(45), "
      + "remote_port integer, " + "ref_conn char(12), " + "ref_reqs integer, "
      + "host_ref varchar(64), " + "host_sts char(10), " + "method varchar(10), "
      + "url varchar(255), " + "respcd char(3), " + "content_type varchar(64), "
      + "content_encode varchar(30), " + "len_hdr integer, " + "len_bdy integer, "
      + "dta_hdr varchar(6144), " + "elps_trx integer, " + "cookie varchar(64), "
      + "set_cookie varchar(64), " + "server_name varchar(30) " + ")";
  /**
   * Event rows carry a 10-character event code and up to 1024 characters of event data.
   */
  public static final String TABLE_EV = "create table ev " + "(date_logd integer, "
      + "time_logd integer, " + "tims_logd integer, " + "log_evt char(10), "
      + "log_dta varchar(1024), " + "server_name varchar(30) " + ")";
  /**
   * Error rows keep thread name, message and trace, the last two each declared as varchar(65535).
   */
  public static final String TABLE_ER = "create table er " + "(date_logd integer, "
      + "time_logd integer, " + "tims_logd integer, " + "err_thd varchar(255), "
      + "err_msg varchar(65535), " + "err_trc varchar(65535), " + "err_ref varchar(35), "
      + "server_name varchar(30) " + ")";

  /**
   * Builds the xs statement inline with the same columns as TABLE_XS; the connection is neither
   * committed nor closed here and stays owned by the caller.
   */
  public static final void createSummaryLog(java.sql.Connection conn) throws Exception {
    PreparedStatement ps = null;
    try {
      ps = conn
          .prepareStatement("create table xs " + "(date_reqs integer, " + "time_reqs integer, "
              + "tims_reqs integer, " + "date_resp integer, " + "time_resp integer, "
              + "tims_resp integer, " + "remote_ip varchar(45), " + "remote_port integer, "
              + "ref_conn char(12), " + "ref_reqs integer, " + "host_ref varchar(64), "
              + "host_sts char(10), " + "method varchar(10), " + "url varchar(255), "
              + "respcd char(3), " + "elps_all integer, " + "elps_rqt integer, "
              + "elps_rst integer, " + "elps_tot integer, " + "elps_wbt integer, "
              + "elps_hst integer, " + "elps_int integer, "+ "server_name varchar(30) " + ")");
      // The returned count is ignored; for DDL, success is signalled only by the absence of an
      // exception.
      ps.executeUpdate();
    } catch (Exception ex) {
      // Only a message starting with exactly this text, compared case-sensitively, counts as the
      // table already existing and is swallowed; any other failure propagates to the caller.
      if (ex.getMessage().startsWith("object name already exists")) {
      } else {
        throw ex;
      }
    } finally {
      // Close failures are ignored so they cannot replace an exception already being thrown from
      // the try block.
      if (ps != null) {
        try {
          ps.close();
        } catch (Exception ex) {
        }
      }
      ps = null;
    }
  }

  /**
   * Same create-or-ignore pattern as createSummaryLog, applied to rq.
   */
  public static final void createRequestLog(java.sql.Connection conn) throws Exception {
    PreparedStatement ps = null;
    try {
      ps = conn
          .prepareStatement("create table rq " + "(date_reqs integer, " + "time_reqs integer, "
              + "tims_reqs integer, " + "remote_ip varchar(45), " + "remote_port integer, "
              + "ref_conn char(12), " + "ref_reqs integer, " + "method varchar(10), "
              + "url varchar(255), " + "len_hdr integer, " + "len_bdy integer, "
              + "dta_hdr varchar(6144), " + "user_agent varchar(512), "+ "cookie varchar(64), "+ "server_name varchar(30) " + ")");
      ps.executeUpdate();
    } catch (Exception ex) {
      if (ex.getMessage().startsWith("object name already exists")) {
      } else {
        throw ex;
      }
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (Exception ex) {
        }
      }
      ps = null;
    }
  }

  /**
   * Same create-or-ignore pattern, applied to rs.
   */
  public static final void createResponseLog(java.sql.Connection conn) throws Exception {
    PreparedStatement ps = null;
    try {
      ps = conn
          .prepareStatement("create table rs " + "(date_resp integer, " + "time_resp integer, "
              + "tims_resp integer, " + "remote_ip varchar(45), " + "remote_port integer, "
              + "ref_conn char(12), " + "ref_reqs integer, " + "host_ref varchar(64), "
              + "host_sts char(10), " + "method varchar(10), " + "url varchar(255), "
              + "respcd char(3), " + "content_type varchar(64), " + "content_encode varchar(30), "
              + "len_hdr integer, " + "len_bdy integer, " + "dta_hdr varchar(6144), "
              + "elps_trx integer, " + "cookie varchar(64), " + "set_cookie varchar(64), "+ "server_name varchar(30) " + ")");
      ps.executeUpdate();
    } catch (Exception ex) {
      if (ex.getMessage().startsWith("object name already exists")) {
      } else {
        throw ex;
      }
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (Exception ex) {
        }
      }
      ps = null;
    }
  }

  /**
   * Same create-or-ignore pattern, applied to ev.
   */
  public static final void createEventLog(java.sql.Connection conn) throws Exception {
    PreparedStatement ps = null;
    try {
      ps = conn.prepareStatement("create table ev " + "(date_logd integer, " + "time_logd integer, "
          + "tims_logd integer, " + "log_evt char(10), " + "log_dta varchar(1024), "+ "server_name varchar(30) " + ")");
      ps.executeUpdate();
    } catch (Exception ex) {
      if (ex.getMessage().startsWith("object name already exists")) {
      } else {
        throw ex;
      }
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (Exception ex) {
        }
      }
      ps = null;
    }
  }

  /**
   * Same create-or-ignore pattern, applied to er.
   */
  public static final void createErrorLog(java.sql.Connection conn) throws Exception {
    PreparedStatement ps = null;
    try {
      ps = conn.prepareStatement("create table er " + "(date_logd integer, " + "time_logd integer, "
          + "tims_logd integer, " + "err_thd varchar(255), " + "err_msg varchar(65535), "
          + "err_trc varchar(65535), " + "err_ref varchar(35), "+ "server_name varchar(30) " + ")");
      ps.executeUpdate();
    } catch (Exception ex) {
      if (ex.getMessage().startsWith("object name already exists")) {
      } else {
        throw ex;
      }
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (Exception ex) {
        }
      }
      ps = null;
    }
  }
}
