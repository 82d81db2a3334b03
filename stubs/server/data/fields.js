// Field labels of the lookup answers (CarPlateVisura: details key -> row name; START-DIVIDER opens a section)
var fields = {
  "carplateFields": [
    {"key": "START-DIVIDER", "name": "Veicolo"},
    {"key": "targa", "name": "Targa"},
    {"key": "marca", "name": "Marca"},
    {"key": "modello", "name": "Modello"},
    {"key": "telaio", "name": "Telaio"},
    {"key": "dataImmatricolazione", "name": "Data immatricolazione"}
  ],
  "licenseFields": [
    {"key": "START-DIVIDER", "name": "Patente"},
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
