-- Every table that the service's SQL touches; applied by bin/services on every start.
CREATE TABLE IF NOT EXISTS codes_sandre (champ varchar NOT NULL, code integer NOT NULL, libelle varchar NOT NULL);
CREATE TABLE IF NOT EXISTS referentiels_sandre (code varchar PRIMARY KEY, version varchar, datemaj timestamp, loginmaj varchar);
CREATE TABLE IF NOT EXISTS codes_hydro (code varchar PRIMARY KEY, typecode double precision, libelle varchar, description varchar);
CREATE TABLE IF NOT EXISTS intervenants (codeintervenant integer PRIMARY KEY, nom varchar);
CREATE TABLE IF NOT EXISTS intervenants_groupes (codegroupe integer PRIMARY KEY, nomgroupe varchar, sirengroupe varchar, loginmaj varchar, datemaj timestamp);
CREATE TABLE IF NOT EXISTS intervenants_groupes_liens (codegroupe integer, codeintervenant integer);
