-- Stand-in: the platform's own tables that the tool reads and updates but does not create,
-- with only the columns the tool uses. Loads on MariaDB/MySQL and on H2 with MODE=MySQL.
CREATE TABLE machine_info (
    id VARCHAR(36) PRIMARY KEY,
    ip VARCHAR(45),
    machine_name VARCHAR(100),
    machine_type VARCHAR(50),
    enable VARCHAR(1) DEFAULT '1'
);

CREATE TABLE server_machine (
    id INT AUTO_INCREMENT PRIMARY KEY,
    machine_id VARCHAR(36),
    server_name VARCHAR(100),
    server_type VARCHAR(50),
    install_path VARCHAR(500),
    status INT DEFAULT 4,
    deleted INT DEFAULT 0,
    enable INT DEFAULT 1
);

CREATE TABLE around_server (
    id INT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(45)
);

CREATE TABLE monitoragent (
    id INT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(45)
);

CREATE TABLE connection_db (
    id INT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(45)
);
