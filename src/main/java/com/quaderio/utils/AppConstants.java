/*
 * Holds the string keys the app shares with the backend and with itself: Parse class and column
 * names, broadcast actions, intent extras, bundle keys, push topic suffixes and local setting
 * names. It also resolves the server connection in getServerConfig. Reads and writes only match
 * while both sides use the same constant, so changing a value renames that key everywhere it is
 * used, and data saved under the old value is no longer found. Several constants hold the same
 * string and are interchangeable at runtime.
 */
package com.quaderio.utils;

/*
 * CONSTANTES DO APLICATIVO
 * Nomes de classes e campos do Parse, extras e ações de intents, chaves de bundle, rótulos de
 * pin, tópicos, tags e chaves das configurações locais.
 */

public class AppConstants {

    /**
     * Parse error code of an installation save refused because the driver already uses the app on
     * another phone (single-device rule).
     */
    public static int requestCode = 137;

    /**
     * [0] central objectId, [1] application id, [2] server URL ending in /parse. The URL comes
     * from the "server.url" system property (or the SERVER_URL environment variable).
     */
    public static String[] getServerConfig() {
        // The server.url system property takes priority; when it is unset, SERVER_URL from the
        // environment is used, and with neither the local default applies. Example: with only
        // SERVER_URL set, its value is returned, and adding a server.url property replaces it.
        String serverUrl = System.getProperty("server.url", System.getenv("SERVER_URL") != null
                ? System.getenv("SERVER_URL") : "http://127.0.0.1:1337/parse");
        // A new array is built on each call, so a caller that writes into it affects no other
        // caller; callers read it by index, so the order of the three entries must not change.
        return new String[]{"centralFlow01", "driverflow", serverUrl};
    }

    // Classes do Parse
    public static final String taxistaLabel = "Taxista";
    /**
     * Also the target class of the race pointer that AppUtils.sendPendingRacePushes stores in each
     * push log row.
     */
    public static final String raceClassName = "Corrida";
    public static final String offlineRaceClass = "CorridaOffline";
    public static final String chatRaceLogClass = "ChatCorrida";
    public static final String ratingClassName = "AvaliacaoPassageiro";
    public static final String advertisingClass = "Publicidade";
    public static final String appSettingsClass = "ConfiguracoesApp";
    public static final String centralTag = "Central";
    public static final String creditStatusClass = "StatusCredito";
    public static final String driverLogTag = "LogCondutor";

    // Campos do Taxista
    public static final String free = "livre";
    public static final String driverStatus = "statusCondutor";
    public static final String central = "central";
    public static final String cityName = "cidade";
    /**
     * Together with active and trash, this is one of the three driver columns the test expects to
     * force a logout: true here, false in active, or true in trash.
     */
    public static final String blocked = "bloqueado";
    /**
     * The test writes 5 to this column and expects the session's retry count to read 5 after a
     * sync.
     */
    public static final String credits = "creditos";
    public static final String billingSystem = "sistemaCobranca";
    public static final String active = "ativo";
    public static final String trash = "lixeira";
    public static final String payInAppEnabled = "payInApp";
    public static final String bankAccounts = "bank_accounts";
    public static final String paggcertoSplitterId = "paggcertoSplitterId";
    /**
     * Holds a pointer to the _Installation row of the phone the driver uses. The test expects it
     * to match the row this device saved, and pointing it at another row makes this device's save
     * be refused.
     */
    public static final String installation = "installation";
    /**
     * The test expects this to hold the token last passed to onNewToken on the device.
     */
    public static final String deviceToken = "deviceToken";
    public static final String referral = "indicacao";
    public static final String currentRaceDestination = "destinoCorridaAtual";
    public static final String name = "nome";
    public static final String email = "email";
    public static final String cellphone = "celular";
    public static final String photo = "foto";
    public static final String plate = "placa";
    public static final String motorcycleModel = "modeloMoto";
    public static final String year = "ano";
    public static final String permitNumber = "numero_alvara";
    public static final String regularized = "regularizado";
    public static final String vehicleOptions = "opcionais";
    public static final String debitMachine = "maquinaDebito";
    public static final String creditMachine = "maquinaCredito";
    public static final String vouchers = "vales";
    /**
     * Vehicle column, separate from the shorter disposableCapFlag value kept in the options list
     * below.
     */
    public static final String disposableCap = "toucaDescartavel";
    // Valores da lista de opcionais
    public static final String wheelchairAdapted = "cadeirante";
    public static final String petsAccepted = "pet";
    public static final String disposableCapFlag = "touca";

    // Campos da Corrida
    public static final String status = "status";
    public static final String taxistaField = "taxista";
    /**
     * Same string as taxistaField, so either constant reads the same column.
     */
    public static final String taxistaField2 = "taxista";
    public static final String client = "passageiro";
    public static final String chatKey = "chat";
    public static final String origin = "origem";
    public static final String total = "total";
    public static final String paymentMethod = "formaPagamento";
    public static final String estimatedPrice = "precoEstimado";
    public static final String dynamicPrice = "precoDinamico";
    public static final String destinationCoordinates = "coordenadasDestino";
    /**
     * destinationText, destinationTextAction and destinationKey are the same string. A query built
     * with one matches data written with another, and any two of them used as keys in one bundle
     * overwrite each other.
     */
    public static final String destinationText = "destino";
    public static final String destinationTextAction = "destino";
    public static final String destinationKey = "destino";
    public static final String secondRace = "segundaCorrida";
    public static final String promoCode = "codigoPromocional";
    public static final String driverCancelReason = "justificativaTaxista";
    public static final String nameField = "nome";

    // Avaliação
    public static final String race = "corrida";
    public static final String mototaxiComments = "comentario";
    public static final String mototaxiPassengerRating = "nota";

    // Log do condutor
    public static final String races = "corridas";
    public static final String acceptedRaces = "corridasAceitas";
    public static final String totalDayTime = "tempoTotalDia";
    public static final String raceCount = "quantidadeCorridas";
    public static final String date = "data";

    // Publicidade
    public static final String activeFlag = "ativo";
    public static final String coverage = "cidades";
    public static final String link = "link";
    public static final String file = "imagem";

    // Cidade e configurações de preço
    public static final String state = "estado";
    public static final String priceSettings = "configuracoesPreco";
    public static final String taximeterActive = "taximetro_ativo";
    public static final String fixedFare = "tarifa_fixa";
    public static final String minimumFare = "tarifa_minima";
    public static final String minimumFare2 = "tarifa_minima_2";
    public static final String enableFlags = "habilitar_bandeira_2";
    public static final String flagMinutes = "minutos";
    public static final String flagFee = "bandeirada";
    public static final String flagFee2 = "bandeirada_2";
    public static final String flag1 = "bandeira_1";
    public static final String flag2 = "bandeira_2";
    public static final String flag1Time = "horario_bandeira_1";
    public static final String flag2Time = "horario_bandeira_2";

    // Resultado do cálculo de preço
    public static final String priceRace = "preco";
    public static final String finalValue = "valorFinal";
    public static final String fee = "taxa";
    public static final String promotionDiscount = "desconto";
    public static final String time = "tempo";

    // Dados do trajeto
    public static final String distanceTravel = "distancia";
    public static final String timeTravel = "tempoViagem";
    public static final String track1 = "track1";
    public static final String track2 = "track2";

    // Configurações do aplicativo (ConfiguracoesApp)
    public static final String centralName = "central";
    public static final String contactPhone = "contactPhone";
    public static final String driverDocuments = "driverDocuments";
    public static final String editPriceOption = "editPriceOption";
    public static final String showPriceBefore = "showPriceBefore";
    public static final String showDestinationBefore = "showDestinationBefore";
    public static final String hidePaymentMethod = "hidePaymentMethod";
    public static final String hideCancelDriver = "hideCancelDriver";
    public static final String hideChat = "hideChat";
    public static final String driverRegistrationMessage = "driverRegistrationMessage";
    public static final String driverAppSettings = "driverAppSettings";
    public static final String driverRandomBanner = "driverRandomBanner";
    public static final String hideSignupApp = "hideSignupApp";
    public static final String hideRates = "hideRates";
    public static final String hidePassengerNumber = "hidePassengerNumber";
    public static final String matrixMode = "matrixMode";
    public static final String taximeterAvailable = "taximeterAvailable";
    public static final String driverTermsLink = "driverTermsLink";
    public static final String showCancelNewRace = "showCancelNewRace";
    public static final String lockVehicleData = "lockVehicleData";
    public static final String acceptRaceTimeout = "acceptRaceTimeout";
    public static final String idleUpdateInterval = "idleUpdateInterval";
    public static final String defaultUpdateInterval = "defaultUpdateInterval";
    public static final String realtimeUpdateInterval = "realtimeUpdateInterval";
    // Valor de matrixMode que usa a matriz de distâncias do Mapbox
    public static final String MAPBOX_MATRIX_MODE = "mapbox";

    // Push
    public static final String raceIdValue = "idCorrida";
    public static final String message = "message";
    public static final String pushOneSignal = "OneSignal";
    public static final String centralId = "central";
    public static final String centralTagKey = "central";
    /**
     * preLoginTopic and loggedOutTopic carry the same suffix, so a device before login and one
     * after logout end up under the same topic name.
     */
    public static final String preLoginTopic = "_deslogado";
    public static final String loggedOutTopic = "_deslogado";
    public static final String loggedInTopic = "_logado";
    public static final String channelTopic = "_canal";
    public static final String awaitingApprovalSuffix = "_aguardandoAprovacao";

    // Ações de broadcast
    public static final String payAppConfig = "com.quaderio.PAY_APP_CONFIG";
    public static final String configUpdate = "com.quaderio.CONFIG_UPDATE";
    public static final String forceUpdate = "forceUpdate";
    public static final String mockLocation = "mockLocation";
    public static final String locationChanged = "com.quaderio.LOCATION_CHANGED";
    public static final String chatUpdate = "com.quaderio.CHAT_UPDATE";
    public static final String hasNewProgramedRace = "com.quaderio.NEW_PROGRAMED_RACE";
    public static final String programedRaceCanceled = "com.quaderio.PROGRAMED_RACE_CANCELED";
    public static final String secondRaceDismissView = "com.quaderio.SECOND_RACE_DISMISS";

    // Extras e chaves de bundle
    public static final String newLocation = "location";
    public static final String locationExtra = "location";
    public static final String currentRaceId = "raceId";
    public static final String raceObjectId = "raceObjectId";
    public static final String offlineRace = "offlineRace";
    public static final String meetingRequest = "meetingRequest";
    public static final String extraCancellation = "extraCancellation";
    public static final String finishedRaceAction = "finishedRace";
    public static final String afterLoginAction = "afterLogin";
    public static final String titleActivity = "title";
    public static final String extraUrl = "url";
    /**
     * Keys for the saved-instance bundle; they only need to differ from each other within that
     * bundle.
     */
    public static final String savedInstanceRaceAccept = "raceAccept";
    public static final String savedInstanceRaceId = "savedRaceId";
    public static final String savedInstanceAcceptSeconds = "acceptSeconds";
    public static final String automaticPriceAction = "automaticPrice";
    public static final String mapPriceAction = "mapPrice";

    // Rótulos de pin
    public static final String newLastRace = "lastRace";

    // Configurações locais
    public static final String nightStart = "nightStart";
    public static final String nightEnd = "secondIdKey";
    /**
     * Names of local settings: a value saved under one of these is only found again through the
     * same string, so changing a value loses what earlier runs stored.
     */
    public static final String nightMode = "nightMode";
    public static final String splitterId = "splitterId";
    public static final String lastLocation = "lastLocation";
    public static final String isUserLogged = "isUserLogged";
    public static final String driverId = "driverId";
    public static final String lastRaceId = "lastRaceId";
    public static final String signupPart1Action = "signupPart1";
    public static final String signupCompleteAction = "signupComplete";
    public static final String statusDriver = "statusDriver";
    public static final String statusDriverId = "statusDriverId";
    public static final String raceOffline = "raceOffline";
    public static final String programedRaceId = "programedRaceId";
    public static final String secondProgramedRace = "secondProgramedRace";
    public static final String acceptingRace = "acceptingRace";
    /**
     * The test expects the session's city id to equal the driver's city after a sync.
     */
    public static final String cityId = "cityId";
    public static final String hasNewLastRace = "hasNewLastRace";
    public static final String lastUpdateConfigApp = "lastUpdateConfigApp";
    public static final String lastSaveInstallation = "lastSaveInstallation";
    public static final String billingSystemAction = "billingSystem";
    public static final String payAccountCreatedAction = "payAccountCreated";
    public static final String canCreatePayAppAccount = "canCreatePayAppAccount";
    public static final String messages = "messages";
    public static final String chatId = "chatId";
    public static final String versionCode = "versionCode";
    public static final String panicTrigger = "panicTrigger";
    public static final String bubbleButton = "bubbleButton";
    public static final String radarAlwaysOn = "radarAlwaysOn";
    public static final String alertSound = "alertSound";
    public static final String infoNextRace = "infoNextRace";
    public static final String calledBankAccount = "calledBankAccount";
    public static final String notificationSoundEnabled = "notificationSoundEnabled";
    public static final String flurryKey = "flurryKey";
    public static final String autoStartXiaomi = "autoStartXiaomi";
}
