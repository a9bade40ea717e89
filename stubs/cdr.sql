-- Stand-in for the Synapse PBX's cdr table: the columns TorriDex reads, one row a finished call.
CREATE TABLE IF NOT EXISTS cdr (
    calldate DATETIME NOT NULL,
    src VARCHAR(80) NOT NULL DEFAULT '',
    dst VARCHAR(80) NOT NULL DEFAULT '',
    lastapp VARCHAR(80) NOT NULL DEFAULT '',
    billsec INT NOT NULL DEFAULT 0,
    uniqueid VARCHAR(32) NOT NULL DEFAULT ''
);
