-- Schema of the tracking data subscriber (MariaDB), applied at start (spring.sql.init.mode=always).
-- Requests, processes and topics are written by other programs of the system.

CREATE TABLE IF NOT EXISTS data_event_tracking_request_info (
	request_tracking_id INT NOT NULL PRIMARY KEY,
	req_trck_cmd_status VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS tracking_process_info (
	request_tracking_id INT NOT NULL,
	tracking_process_id INT NOT NULL,
	tracking_process_type VARCHAR(10),
	tracking_process_identifier VARCHAR(100),
	digital_twin_id VARCHAR(100),
	federated_twin_id VARCHAR(100),
	tracking_kafka_topic VARCHAR(255),
	tracking_value_info VARCHAR(1000),
	event_condition VARCHAR(4000),
	event_delay BIGINT NOT NULL DEFAULT 0,
	event_end_date VARCHAR(255),
	event_occurred_count INT NOT NULL DEFAULT 0,
	buffer_size INT NOT NULL DEFAULT 0,
	data_filter_type VARCHAR(10),
	tracking_status VARCHAR(10),
	PRIMARY KEY (request_tracking_id, tracking_process_id)
);

CREATE TABLE IF NOT EXISTS tracking_topic_info (
	topic_name VARCHAR(255) NOT NULL,
	request_tracking_id INT NOT NULL,
	tracking_process_id INT NOT NULL,
	PRIMARY KEY (request_tracking_id, tracking_process_id, topic_name)
);

CREATE TABLE IF NOT EXISTS tracking_response_record (
	tracking_response_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	request_tracking_id INT NOT NULL,
	tracking_process_id INT NOT NULL,
	receive_status VARCHAR(10),
	receive_payload TEXT,
	receive_msg MEDIUMTEXT,
	receive_val VARCHAR(100),
	KEY idx_response_process (request_tracking_id, tracking_process_id)
);

CREATE TABLE IF NOT EXISTS tracking_detector_proc_info (
	detector_proc_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	request_tracking_id INT NOT NULL,
	tracking_process_id INT NOT NULL,
	detect_record_start_id INT NOT NULL DEFAULT 0,
	detect_record_end_id INT NOT NULL DEFAULT 0,
	detected_status VARCHAR(10),
	tracking_result_value TEXT
);

CREATE TABLE IF NOT EXISTS event_occured_info (
	event_occured_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	detector_proc_id INT NOT NULL,
	request_tracking_id INT NOT NULL,
	tracking_process_id INT NOT NULL,
	event_transmitted_status VARCHAR(10),
	event_occured_msg VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS tracking_response_data_info (
	response_data_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	tracking_process_identifier VARCHAR(100) NOT NULL,
	result_value VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS tracking_status_change_record (
	status_change_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	request_tracking_id INT NOT NULL,
	change_status VARCHAR(10),
	status_result_msg VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS tracking_process_status_change_record (
	process_status_change_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	request_tracking_id INT NOT NULL,
	tracking_process_id INT NOT NULL,
	tracking_status VARCHAR(10),
	status_result_msg VARCHAR(255)
);
