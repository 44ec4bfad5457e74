-- Tables and columns that the code reads or writes; every table keeps the id primary key that
-- s_server0.structure_check gives the tables it creates. io_db1, io_db2, io_db3 and io_modulos
-- are left to s_server0.check_basic_files, which creates and describes them at start-up.

CREATE DATABASE IF NOT EXISTS ioadmin DEFAULT CHARSET utf8;
CREATE DATABASE IF NOT EXISTS mp DEFAULT CHARSET utf8;
CREATE DATABASE IF NOT EXISTS padron DEFAULT CHARSET utf8;

CREATE USER IF NOT EXISTS 'local'@'localhost' IDENTIFIED BY 'local';
CREATE USER IF NOT EXISTS 'local'@'127.0.0.1' IDENTIFIED BY 'local';
GRANT ALL PRIVILEGES ON ioadmin.* TO 'local'@'localhost', 'local'@'127.0.0.1';
GRANT ALL PRIVILEGES ON mp.* TO 'local'@'localhost', 'local'@'127.0.0.1';
GRANT ALL PRIVILEGES ON padron.* TO 'local'@'localhost', 'local'@'127.0.0.1';

USE ioadmin;

CREATE TABLE IF NOT EXISTS ioadmin_clientes (
  id int NOT NULL AUTO_INCREMENT, owner varchar(20), basedatos varchar(40),
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;
INSERT INTO ioadmin_clientes (owner, basedatos)
  SELECT 'mp', 'mp' FROM DUAL WHERE NOT EXISTS (SELECT id FROM ioadmin_clientes WHERE owner='mp');

CREATE TABLE IF NOT EXISTS ee (
  id int NOT NULL AUTO_INCREMENT, owner varchar(20), fecha datetime, msg text, trace text,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS io_libreria (
  id int NOT NULL AUTO_INCREMENT, name varchar(50), mitipo varchar(20), conte longtext,
  pertenece varchar(20), codproce int DEFAULT 0,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;
-- The library texts that m_expedientes reads with getFromLib, in their plainest form; an owner
-- replaces them with upload_libreria. A report's row format stands between two <!--macline--> marks.
INSERT INTO io_libreria (name, mitipo, pertenece, conte)
  SELECT t.n, 'html', '', TO_BASE64(t.c) FROM (
    SELECT 'test_sms_message' AS n, 'Mensaje de prueba del laboratorio' AS c
    UNION ALL SELECT 'veri_correo', '<p>_dia_ de _mes_ de _ano_</p>
<p>_paciente_: este correo verifica su direccion. Consultas a _correo_ o al _telefono_.</p>'
    UNION ALL SELECT 'repcss', 'table { border-collapse: collapse; } td, th { border: 1px solid #999; padding: 2px 6px; }'
    UNION ALL SELECT 'estado_de_cuenta', '<html><head><meta charset="utf-8"></head><body>
<h3>_sucursal_razon_ _sucursal_ _cedula_</h3><p>_sucursalcorreo_ _sucursaltelefono_</p>
<h4>Estado de cuenta: _cliente_</h4>
<table><tr><th>Factura</th><th>Fecha</th><th>Dias</th><th>Saldo</th></tr>
<!--macline--><tr><td>%1</td><td>%2</td><td>%3</td><td>%4</td></tr><!--macline-->
</table><pre>_notaestadocuenta_</pre></body></html>'
    UNION ALL SELECT 'pacientes_edad', '<html><head><meta charset="utf-8"></head><body>
<h3>Pacientes por edad desde _corte_</h3>
<table><tr><th>Edad</th><th>Mujeres</th><th>Hombres</th><th>Sin indicar</th><th>Total</th><th>%</th></tr>
<!--macline--><tr><td>%1</td><td>%2</td><td>%3</td><td>%4</td><td>%5</td><td>%6</td></tr><!--macline-->
<!--macline--><tr><td colspan="6">%1</td></tr><!--macline-->
<!--macline--><tr><td colspan="6">Pacientes: %1</td></tr><!--macline-->
</table></body></html>'
    UNION ALL SELECT 'rep_general_descuentos', '<html><head><meta charset="utf-8"><style>_style_</style></head><body>
<h3>Expedientes por descuento</h3><table><tr><th>Descuento</th><th>Expedientes</th></tr>
<!--macline--><tr><td>%1</td><td>%2</td></tr><!--macline-->
</table></body></html>'
    UNION ALL SELECT 'rep_especifico_descuentos', '<html><head><meta charset="utf-8"><style>_style_</style></head><body>
<h3>Expedientes con descuento</h3><table><tr><th>Expediente</th><th>Documento</th><th>Nombre</th><th>Ultima orden</th></tr>
<!--macline--><tr><td>%1</td><td>%2</td><td>%3</td><td>%4</td></tr><!--macline-->
</table></body></html>'
    UNION ALL SELECT 'expediente_hoja_acceso', '<html><head><meta charset="utf-8"></head><body>
<h3>Acceso a sus resultados</h3><p>Sitio: _sitioweb_</p><p>Usuario: _login_</p><p>Clave: _clave_</p>
</body></html>'
  ) t WHERE NOT EXISTS (SELECT id FROM io_libreria WHERE name=t.n);

USE padron;

CREATE TABLE IF NOT EXISTS padron (
  cedula varchar(20) NOT NULL, nombre varchar(50), ape1 varchar(30), ape2 varchar(30), sexo int DEFAULT 0,
  PRIMARY KEY (cedula)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

USE mp;

CREATE TABLE IF NOT EXISTS iol_grupos (
  id int NOT NULL AUTO_INCREMENT, descrip varchar(50), orden int DEFAULT 0, inicio text, stcol1 int DEFAULT 0,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_servicios (
  id int NOT NULL AUTO_INCREMENT, codser varchar(20), descrip varchar(80), grupo int DEFAULT 0,
  orden int DEFAULT 0, clase varchar(20), lib varchar(50), iso varchar(2) DEFAULT 'no',
  precio decimal(12,2) DEFAULT 0, dolar varchar(2) DEFAULT 'no', ask varchar(2) DEFAULT 'no',
  idmuestra int DEFAULT 0, referir int DEFAULT 0, ititulo varchar(2) DEFAULT 'si',
  nuevapagina varchar(2) DEFAULT 'no', extraxml text, altercode1 varchar(20), altercode2 varchar(20),
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_servicios3 (
  id int NOT NULL AUTO_INCREMENT, codser varchar(20), codigo varchar(20),
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_cnfs (
  id int NOT NULL AUTO_INCREMENT, codser varchar(20), tipo varchar(20), descrip varchar(80),
  genero varchar(1), desde int DEFAULT 0, hasta int DEFAULT 0, usr_desde varchar(10), usr_hasta varchar(10),
  equipo int DEFAULT 0, codproce int DEFAULT 0, idmedico int DEFAULT 0, lenguaje int DEFAULT 0,
  sucursal int DEFAULT 0, cnf longtext,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_ordenes (
  id int NOT NULL AUTO_INCREMENT, numero varchar(20), fecingreso datetime, fechalista datetime,
  documento varchar(20), paciente varchar(80), genero varchar(1), fecnac date, edad varchar(10),
  telefono varchar(30), celular varchar(30), correo varchar(200), numext varchar(20),
  codproce int DEFAULT 0, idmedico int DEFAULT 0, lastuser int DEFAULT 0, rg int DEFAULT 0,
  version int DEFAULT 0, estado varchar(20), status int DEFAULT 0, urgente varchar(2),
  subtotal decimal(12,2) DEFAULT 0, total decimal(12,2) DEFAULT 0, saldo decimal(12,2) DEFAULT 0,
  idfactura int DEFAULT 0,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_ordenesdetalle (
  id int NOT NULL AUTO_INCREMENT, numero varchar(20), codser varchar(20), precio decimal(12,2) DEFAULT 0,
  combo varchar(2) DEFAULT 'no', ligado varchar(20) DEFAULT '0', formato varchar(50),
  validado varchar(2) DEFAULT 'No', mpresente varchar(2), idmaquina int DEFAULT 0, usuario int DEFAULT 0,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_expediente1 (
  id int NOT NULL AUTO_INCREMENT, idpac varchar(20), documento varchar(20), tipodoc varchar(20),
  nombre varchar(80), genero varchar(1), fecnac date, fecingreso date, fechauorden date,
  telefono varchar(30), celular varchar(30), correo_principal varchar(100), correos varchar(200),
  clave varchar(20), idexternal int DEFAULT 0, defcodproce int DEFAULT 0, defmedico int DEFAULT 0,
  descuento decimal(5,2) DEFAULT 0,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_sucursales (
  id int NOT NULL AUTO_INCREMENT, numero varchar(2), descripcion varchar(50), razon varchar(80),
  cedula varchar(20), telefono varchar(30), direccion varchar(200), correo varchar(100), clave varchar(50),
  notacta text, website varchar(100),
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_procedencias (
  id int NOT NULL AUTO_INCREMENT, descrip varchar(50), descuento decimal(5,2) DEFAULT 0,
  igual int DEFAULT 0, tipo varchar(20), br text,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_proce_precios (
  id int NOT NULL AUTO_INCREMENT, idp int DEFAULT 0, codser varchar(20), precio decimal(12,2) DEFAULT 0,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_medicos (
  id int NOT NULL AUTO_INCREMENT, descri varchar(80),
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_doctores (
  id int NOT NULL AUTO_INCREMENT, firma varchar(80), cmic varchar(20), img_ancho int DEFAULT 0,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_maquinas (
  id int NOT NULL AUTO_INCREMENT, descripcion varchar(50),
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_maquinas3 (
  id int NOT NULL AUTO_INCREMENT, idp int DEFAULT 0, codser varchar(20), codmachine varchar(20),
  prueba int DEFAULT 0, tipo varchar(20),
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_docres (
  id int NOT NULL AUTO_INCREMENT, numero varchar(20), codser varchar(20), texto longtext, engine varchar(2),
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_referir (
  id int NOT NULL AUTO_INCREMENT, descrip varchar(50),
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_muestras1 (
  id int NOT NULL AUTO_INCREMENT, descrip varchar(50),
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_historic (
  id int NOT NULL AUTO_INCREMENT, numero varchar(20), html longtext,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_correosenviados (
  id int NOT NULL AUTO_INCREMENT, numero varchar(20), correo varchar(100), fecha datetime, archivo varchar(200),
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_onlineclaves (
  id int NOT NULL AUTO_INCREMENT, tipo varchar(20), numero varchar(20), clave varchar(20), correo varchar(100),
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS iol_fe1 (
  id int NOT NULL AUTO_INCREMENT, iolab_numero varchar(20), cedula_cliente varchar(20),
  fecha_documento datetime, saldo decimal(12,2) DEFAULT 0, status int DEFAULT 0,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS uti_usuarios2 (
  id int NOT NULL AUTO_INCREMENT, nombre varchar(80), codcole varchar(20), firma varchar(100), adjancho int DEFAULT 0,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS uti_usuarios3 (
  id int NOT NULL AUTO_INCREMENT, idusuario int DEFAULT 0, idprograma int DEFAULT 0, limitopcs text,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS uti_programas (
  id int NOT NULL AUTO_INCREMENT, nombre varchar(50),
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS uti_settings (
  id int NOT NULL AUTO_INCREMENT, modulo varchar(50), data text,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS uti_lock (
  id int NOT NULL AUTO_INCREMENT, name varchar(50), idkey varchar(20), user int DEFAULT 0,
  rango varchar(20), fecha datetime,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS uti_acentral (
  id int NOT NULL AUTO_INCREMENT, keyvalue varchar(50), data longtext, tabla varchar(50),
  sucursal int DEFAULT 0, email varchar(100),
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS uti_asucursal (
  id int NOT NULL AUTO_INCREMENT, data longtext, sucursal int DEFAULT 0,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS uti_tmpordenes (
  id int NOT NULL AUTO_INCREMENT, fecha datetime, pacienteidhosp int DEFAULT 0, pacientedocu varchar(20),
  pacientename varchar(80), pacientesexo varchar(1), pacientefechanac date, pacientetel1 varchar(30),
  pacientetel2 varchar(30), pacienteemail varchar(100), order_number_hosp int DEFAULT 0, servicios text,
  usado varchar(1) DEFAULT 'n',
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS uti_sms (
  id int NOT NULL AUTO_INCREMENT, telefono varchar(30), sms text, fecha datetime, parametros text, clave varchar(20),
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS uti_tmpmsgs (
  id int NOT NULL AUTO_INCREMENT, conte longtext, data text,
  PRIMARY KEY (id)) ENGINE=MyISAM DEFAULT CHARSET=utf8;
