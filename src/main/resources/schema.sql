-- Every table that the service's SQL touches; applied by bin/services on every start.
CREATE TABLE IF NOT EXISTS codes_sandre (champ varchar NOT NULL, code integer NOT NULL, libelle varchar NOT NULL);
CREATE TABLE IF NOT EXISTS referentiels_sandre (code varchar PRIMARY KEY, version varchar, datemaj timestamp, loginmaj varchar);
CREATE TABLE IF NOT EXISTS codes_hydro (code varchar PRIMARY KEY, typecode double precision, libelle varchar, description varchar);
CREATE TABLE IF NOT EXISTS intervenants (codeintervenant integer PRIMARY KEY, nom varchar);
CREATE TABLE IF NOT EXISTS intervenants_groupes (codegroupe integer PRIMARY KEY, nomgroupe varchar, sirengroupe varchar, loginmaj varchar, datemaj timestamp);
CREATE TABLE IF NOT EXISTS intervenants_groupes_liens (codegroupe integer, codeintervenant integer);
CREATE TABLE IF NOT EXISTS analyses_parametres (code varchar PRIMARY KEY, nom varchar, statut varchar, datecreation timestamp, datemodification timestamp,
  auteur varchar, libellecourt varchar, libellelong varchar, definition varchar, reference varchar, commentaires varchar, nominternational varchar,
  calcule varchar, nature varchar, type varchar, unitereference1 varchar, unitereference2 varchar, unitereference3 varchar,
  codificationsubstancechimique varchar, actif integer, codefraction varchar, codesupportdefault varchar, bancarise varchar,
  codeparametrescalcul varchar, codecas varchar, codesinternes varchar, unitereference4 varchar, unitereference5 varchar, unitereference6 varchar,
  codesise varchar, lddefault double precision, lqdefault double precision, job_execution_id bigint);
CREATE TABLE IF NOT EXISTS cultures (id serial, nom varchar, idfamille integer, referentiel boolean, usermaj varchar);
CREATE TABLE IF NOT EXISTS cultures_familles (id serial, nom varchar, usermaj varchar);
CREATE TABLE IF NOT EXISTS cultures_rpg (code varchar PRIMARY KEY, nom varchar);
CREATE TABLE IF NOT EXISTS cultures_ventilations (idculture integer, mois integer, ratio double precision);
CREATE TABLE IF NOT EXISTS utilisateurs_cultures (login varchar, idculture integer);
CREATE TABLE IF NOT EXISTS territoires (id integer, nom varchar, referentiel boolean);
CREATE TABLE IF NOT EXISTS territoires_utilisateurs (idterritoire integer, login varchar);
CREATE TABLE IF NOT EXISTS territoires_cultures (idterritoire integer, idculture integer);
CREATE TABLE IF NOT EXISTS matrices_ref (idculture integer, idzone integer, idsol integer, besoin double precision, usermaj varchar, datemaj timestamp,
  PRIMARY KEY (idculture, idzone, idsol));
CREATE TABLE IF NOT EXISTS rpg (annee integer, idparcelle varchar, codeculture varchar, surface double precision, geometrie varchar);
