-- A monitor database in the older layout, at schema version 1, for the database server stand-in
-- (see README.md). Run it with DATABASE_TO_UPPER=FALSE, as the stand-in opens it.
CREATE SCHEMA mdba;
CREATE TABLE mdba.version ( schema_version INT );
INSERT INTO mdba.version VALUES ( 1 );

-- Configuration, TRUNCATE; its conversion query has IF ... ENDIF.
CREATE TABLE mdba.monitors ( MonitorID INT PRIMARY KEY, monitor_type VARCHAR(8), monitor_name VARCHAR(128) );
INSERT INTO mdba.monitors VALUES ( 1, 'sa', 'Sales database' ), ( 2, 'ml', 'Sync server, east' );

-- Configuration, appended to.
CREATE TABLE mdba.monitor_operators ( MonitorID INT, userID INT );
INSERT INTO mdba.monitor_operators VALUES ( 1, 1 ), ( 2, 1 );

-- Configuration, ENCRYPTED; it lacks the column that its conversion query fills with NULL.
CREATE TABLE mdba.SA_monitors (
    MonitorID INT PRIMARY KEY, host_name VARCHAR(128), server_name VARCHAR(128), database_name VARCHAR(128),
    user_name VARCHAR(128), port INT, connection_string VARCHAR(256), high_collection_rate INT, read_only SMALLINT,
    long_query_threshold INT, conn_count_percent INT, blocked_conn_threshold INT, cpu_percent_threshold INT,
    mem_percent_threshold INT, unsched_req_threshold INT, dbspace_threshold INT, alert_send_rate INT );
INSERT INTO mdba.SA_monitors VALUES
    ( 1, 'sales-host', 'sales', 'salesdb', 'monitor', 2638, 'LINKS=tcpip;DESC=''It''s a test''', 30, 0, 60, 80, 5, 90, 85, 10, 95, 15 );

-- Historical; the conversion query takes ABS of val where val_type is 37.
CREATE TABLE mdba.ML_blackboard_val (
    ml_blackboard_val_pkey INT PRIMARY KEY, MonitorID INT, collection_time TIMESTAMP, val_type INT, val DOUBLE,
    data_start TIMESTAMP, averaged SMALLINT );
INSERT INTO mdba.ML_blackboard_val VALUES
    ( 1, 2, TIMESTAMP '2026-01-05 10:00:00', 37, -12.5, TIMESTAMP '2026-01-05 09:00:00', 0 ),
    ( 2, 2, TIMESTAMP '2026-01-05 10:05:00', 5, -3.25, NULL, 1 );
