-- Stored types, their properties and the sequencer's values.
-- A property's relationID 3 or 4 makes it refer to the stored type propertyTypeID; otherwise
-- propertyTypeID is its java.sql.Types code. arrayed and searchable are 0 or 1.
CREATE TABLE "jrun_types" (
  "typeID" INTEGER NOT NULL PRIMARY KEY,
  "name" VARCHAR(255) NOT NULL,
  "parent" VARCHAR(255)
);

CREATE TABLE "jrun_props" (
  "typeID" INTEGER NOT NULL,
  "name" VARCHAR(255) NOT NULL,
  "relationID" INTEGER NOT NULL,
  "arrayed" SMALLINT NOT NULL,
  "searchable" SMALLINT NOT NULL,
  "propertyTypeID" INTEGER NOT NULL
);

CREATE TABLE "jrun_sequencer" (
  "name" VARCHAR(255) NOT NULL PRIMARY KEY,
  "lastValue" BIGINT NOT NULL
);
