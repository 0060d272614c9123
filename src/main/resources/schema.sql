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
CREATE TABLE IF NOT EXISTS unites_gestion (code integer PRIMARY KEY, nom varchar, parent integer, commentaire varchar);
CREATE TABLE IF NOT EXISTS unites_gestion_bassins (codeug integer, codebassin varchar);
CREATE TABLE IF NOT EXISTS unites_gestion_restrictions (codeug integer PRIMARY KEY, niveau integer, commentaire varchar);
CREATE TABLE IF NOT EXISTS secteurs (id bigint PRIMARY KEY, nom varchar NOT NULL, commentaire varchar);
CREATE TABLE IF NOT EXISTS supports (code varchar PRIMARY KEY, nom varchar, statut varchar, datecreation timestamp, datemodification timestamp,
  auteur varchar, commentaires varchar);
CREATE TABLE IF NOT EXISTS fractions (code varchar PRIMARY KEY, nom varchar, statut varchar, datecreation timestamp, datemodification timestamp,
  auteur varchar, commentaires varchar);
CREATE TABLE IF NOT EXISTS analyses_groupes (codegroupe integer PRIMARY KEY, nomgroupe varchar, statut varchar, auteur varchar,
  datecreation timestamp, datemodification timestamp, description varchar, codegroupepere integer);
CREATE TABLE IF NOT EXISTS analyses_parametres_groupes (codeparamete varchar, codeclassegroupe integer, codeusagegroupe integer,
  codeusagegroupe2 integer, codeusagegroupe3 integer, codeusagegroupe4 integer, codeusagegroupe5 integer);
CREATE TABLE IF NOT EXISTS analyses_selections (codeselection integer PRIMARY KEY, nom varchar);
CREATE TABLE IF NOT EXISTS analyses_selections_parametres (codeselection integer, codeparametre varchar, ordre integer);
CREATE TABLE IF NOT EXISTS methodes (code integer PRIMARY KEY, nom varchar, statut varchar, datecreation timestamp, datemodification timestamp,
  auteur varchar, commentaires varchar, reference varchar, nominternational varchar);
CREATE TABLE IF NOT EXISTS analyses_methodes (idanalyse integer, codemethode integer);
CREATE TABLE IF NOT EXISTS reseaux (code integer PRIMARY KEY, nom varchar, mnemonique varchar, commentaire varchar, datemaj timestamp, loginmaj varchar);
CREATE TABLE IF NOT EXISTS stations_reseaux (idstation integer, codereseau integer);
CREATE TABLE IF NOT EXISTS unites (code varchar PRIMARY KEY, nom varchar, symbole varchar, statut varchar, datecreation timestamp,
  datemodification timestamp, auteur varchar, commentaires varchar, nominternational varchar, actif varchar, codesinternes varchar);
CREATE TABLE IF NOT EXISTS communes (codecommune varchar, nom varchar, situation integer, numdept varchar, superficie double precision, codepays varchar,
  x double precision, y double precision, projection double precision, email varchar, telephone varchar, population integer, agencebassin integer);
CREATE TABLE IF NOT EXISTS communes_cedex (codecedex double precision, codecommune varchar, cedex varchar);
CREATE TABLE IF NOT EXISTS communes_historique (codecommune varchar, nom varchar, codecommunenouvelle varchar, dateevenement timestamp);
CREATE TABLE IF NOT EXISTS depart_region (code_depart varchar, nomdepartement varchar);
CREATE TABLE IF NOT EXISTS bassins_versants (codebv integer, nom varchar, code varchar, codeparent varchar, niveau integer, codeeu varchar,
  superficie double precision, commentaire varchar);
CREATE TABLE IF NOT EXISTS qualitometres (id integer, codebss varchar, nom varchar, codecommune varchar, codebv integer);
CREATE TABLE IF NOT EXISTS piezometres (id integer, codebss varchar, nom varchar, codecommune varchar, codebv integer);
CREATE TABLE IF NOT EXISTS pluviometres (identifiant varchar, nom varchar, codecommune varchar);
CREATE TABLE IF NOT EXISTS stations_hydro (id integer, codehydro varchar, nom varchar, codecommune varchar, codebv integer);
CREATE TABLE IF NOT EXISTS epci (epci varchar, nom varchar, numdept varchar);
CREATE TABLE IF NOT EXISTS epci_communes (epci varchar, code_commune varchar);
CREATE TABLE IF NOT EXISTS cultures (id integer PRIMARY KEY, nom varchar, idfamille integer, referentiel boolean, usermaj varchar);
CREATE TABLE IF NOT EXISTS cultures_familles (id integer PRIMARY KEY, nom varchar, usermaj varchar);
CREATE TABLE IF NOT EXISTS cultures_rpg (code varchar PRIMARY KEY, nom varchar);
CREATE TABLE IF NOT EXISTS cultures_ventilations (idculture integer, mois integer, ratio double precision);
CREATE TABLE IF NOT EXISTS utilisateurs_cultures (login varchar, idculture integer);
CREATE TABLE IF NOT EXISTS territoires (id integer, nom varchar, referentiel boolean);
CREATE TABLE IF NOT EXISTS territoires_utilisateurs (idterritoire integer, login varchar);
CREATE TABLE IF NOT EXISTS territoires_cultures (idterritoire integer, idculture integer);
CREATE TABLE IF NOT EXISTS matrices_ref (idculture integer, idzone integer, idsol integer, besoin double precision, usermaj varchar, datemaj timestamp,
  PRIMARY KEY (idculture, idzone, idsol));
CREATE TABLE IF NOT EXISTS rpg (annee integer, idparcelle varchar, codeculture varchar, surface double precision, geometrie varchar);
