// Stands in for the camera server's /js/fields.js: the labels of the DTT2-5 lookup answers.
// CarPlateVisura reads the text from its first brace as JSON: per answer type (carplateFields DTT2,
// licenseFields DTT3, eucarisFields DTT4, eucarisPatenteFields DTT5) the rows in order, each the
// key in the answer's details and the name shown; START-DIVIDER opens a section named by its name.
var fields = {
  "carplateFields": [
    {"key": "START-DIVIDER", "name": "Veicolo"},
    {"key": "targa", "name": "Targa"},
    {"key": "marca", "name": "Marca"},
    {"key": "modello", "name": "Modello"},
    {"key": "telaio", "name": "Telaio"},
    {"key": "dataImmatricolazione", "name": "Data immatricolazione"},
    {"key": "START-DIVIDER", "name": "Intestatario"},
    {"key": "intestatario", "name": "Nome"},
    {"key": "codiceFiscale", "name": "Codice Fiscale"}
  ],
  "licenseFields": [
    {"key": "START-DIVIDER", "name": "Patente"},
    {"key": "cognome", "name": "Cognome"},
    {"key": "nome", "name": "Nome"},
    {"key": "numeroPatente", "name": "Numero patente"},
    {"key": "categoria", "name": "Categoria"},
    {"key": "dataRilascio", "name": "Data rilascio"},
    {"key": "dataScadenza", "name": "Data scadenza"},
    {"key": "stato", "name": "Stato"}
  ],
  "eucarisFields": [
    {"key": "START-DIVIDER", "name": "Veicolo estero"},
    {"key": "registrationNumber", "name": "Targa"},
    {"key": "make", "name": "Marca"},
    {"key": "model", "name": "Modello"},
    {"key": "vin", "name": "Telaio"},
    {"key": "country", "name": "Nazione"}
  ],
  "eucarisPatenteFields": [
    {"key": "START-DIVIDER", "name": "Patente estera"},
    {"key": "licenceNumber", "name": "Numero patente"},
    {"key": "country", "name": "Nazione"},
    {"key": "categories", "name": "Categorie"},
    {"key": "expiryDate", "name": "Data scadenza"}
  ]
}
