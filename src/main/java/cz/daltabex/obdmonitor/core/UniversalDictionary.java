/*
 * Supplies a built-in dictionary of standard Mode 01 PIDs and UDS service 22 identification
 * records, built from a fixed CSV text held in code. The only entry point, get(), joins the rows
 * into one string and passes it to PidDictionary.parse on first use. It then keeps the result in a
 * static field that every later caller shares. Each row gives a display name, a short name, the
 * request, a formula over response bytes, min, max, units and an empty header column.
 */
package cz.daltabex.obdmonitor.core;

/**
 * Vestavěný základní slovník – standardní PIDy Mode 01 a identifikační údaje
 * UDS (služba 22). Nevyžaduje žádný soubor a slouží ke čtení vozů bez vlastního
 * slovníku.
 *
 * <p>Vzorce počítají s datovými bajty odpovědi (A = první datový bajt, B, C …).
 */
public final class UniversalDictionary {

    /**
     * No instance is ever created; the class only holds the static table and the lazily built
     * dictionary.
     */
    private UniversalDictionary() {}

    // Name,ShortName,ModeAndPID,Equation,Min,Max,Units,Header
    private static final String[] LINES = {
        "Name,ShortName,ModeAndPID,Equation,Min Value,Max Value,Units,Header",
        "Stav palivového systému,FuelSys,0103,A,0,255,,",
        "Vypočtená zátěž motoru,Load,0104,A*100/255,0,100,%,",
        "Teplota chladicí kapaliny,Coolant,0105,A-40,-40,215,°C,",
        "Krátkodobá korekce paliva – banka 1,STFT1,0106,(A-128)*100/128,-100,99,%,",
        "Dlouhodobá korekce paliva – banka 1,LTFT1,0107,(A-128)*100/128,-100,99,%,",
        "Krátkodobá korekce paliva – banka 2,STFT2,0108,(A-128)*100/128,-100,99,%,",
        "Dlouhodobá korekce paliva – banka 2,LTFT2,0109,(A-128)*100/128,-100,99,%,",
        "Tlak paliva (přetlak),FuelP,010A,A*3,0,765,kPa,",
        "Tlak v sacím potrubí,MAP,010B,A,0,255,kPa,",
        "Otáčky motoru,RPM,010C,((A*256)+B)/4,0,16384,ot/min,",
        "Rychlost vozidla,Speed,010D,A,0,255,km/h,",
        "Předstih zážehu,Timing,010E,A/2-64,-64,64,°,",
        "Teplota nasávaného vzduchu,IAT,010F,A-40,-40,215,°C,",
        "Průtok vzduchu (MAF),MAF,0110,((A*256)+B)/100,0,655,g/s,",
        "Poloha škrticí klapky,Throttle,0111,A*100/255,0,100,%,",
        "Stav sekundárního vzduchu,SecAir,0112,A,0,255,,",
        "Přítomné lambda sondy (2 banky),O2Pres,0113,A,0,255,,",
        "Lambda sonda B1S1 – napětí,O2B1S1,0114,A/200,0,1.275,V,",
        "Lambda sonda B1S2 – napětí,O2B1S2,0115,A/200,0,1.275,V,",
        "Lambda sonda B1S3 – napětí,O2B1S3,0116,A/200,0,1.275,V,",
        "Lambda sonda B1S4 – napětí,O2B1S4,0117,A/200,0,1.275,V,",
        "Lambda sonda B2S1 – napětí,O2B2S1,0118,A/200,0,1.275,V,",
        "Lambda sonda B2S2 – napětí,O2B2S2,0119,A/200,0,1.275,V,",
        "Lambda sonda B2S3 – napětí,O2B2S3,011A,A/200,0,1.275,V,",
        "Lambda sonda B2S4 – napětí,O2B2S4,011B,A/200,0,1.275,V,",
        "OBD norma vozidla,OBDStd,011C,A,0,255,,",
        "Přítomné lambda sondy (4 banky),O2Pres4,011D,A,0,255,,",
        "Stav pomocného vstupu (PTO),Aux,011E,A,0,255,,",
        "Doba chodu motoru od startu,RunTime,011F,(A*256)+B,0,65535,s,",
        "Ujeto se svítící kontrolkou,DistMIL,0121,(A*256)+B,0,65535,km,",
        "Tlak v railu (vůči sání),RailRel,0122,((A*256)+B)*0.079,0,5177,kPa,",
        "Tlak v railu,Rail,0123,((A*256)+B)*10,0,655350,kPa,",
        "Lambda B1S1 – poměr (napětí),Lam1,0124,((A*256)+B)*2/65536,0,2,λ,",
        "Lambda B1S2 – poměr (napětí),Lam2,0125,((A*256)+B)*2/65536,0,2,λ,",
        "Lambda B1S3 – poměr (napětí),Lam3,0126,((A*256)+B)*2/65536,0,2,λ,",
        "Lambda B1S4 – poměr (napětí),Lam4,0127,((A*256)+B)*2/65536,0,2,λ,",
        "Lambda B2S1 – poměr (napětí),Lam5,0128,((A*256)+B)*2/65536,0,2,λ,",
        "Lambda B2S2 – poměr (napětí),Lam6,0129,((A*256)+B)*2/65536,0,2,λ,",
        "Lambda B2S3 – poměr (napětí),Lam7,012A,((A*256)+B)*2/65536,0,2,λ,",
        "Lambda B2S4 – poměr (napětí),Lam8,012B,((A*256)+B)*2/65536,0,2,λ,",
        "Požadovaná EGR,EGRCmd,012C,A*100/255,0,100,%,",
        "Chyba EGR,EGRErr,012D,(A*100/128)-100,-100,99,%,",
        "Požadované odvětrání nádrže (EVAP),Purge,012E,A*100/255,0,100,%,",
        "Hladina paliva,FuelLvl,012F,A*100/255,0,100,%,",
        "Počet zahřátí od smazání závad,WarmUps,0130,A,0,255,,",
        "Ujeto od smazání závad,DistClr,0131,(A*256)+B,0,65535,km,",
        "Tlak par v systému EVAP,EvapP,0132,((Signed(A)*256)+B)/4,-8192,8192,Pa,",
        "Atmosférický tlak,Baro,0133,A,0,255,kPa,",
        "Lambda B1S1 – poměr (proud),LamC1,0134,((A*256)+B)*2/65536,0,2,λ,",
        "Lambda B1S2 – poměr (proud),LamC2,0135,((A*256)+B)*2/65536,0,2,λ,",
        "Lambda B1S3 – poměr (proud),LamC3,0136,((A*256)+B)*2/65536,0,2,λ,",
        "Lambda B1S4 – poměr (proud),LamC4,0137,((A*256)+B)*2/65536,0,2,λ,",
        "Lambda B2S1 – poměr (proud),LamC5,0138,((A*256)+B)*2/65536,0,2,λ,",
        "Lambda B2S2 – poměr (proud),LamC6,0139,((A*256)+B)*2/65536,0,2,λ,",
        "Lambda B2S3 – poměr (proud),LamC7,013A,((A*256)+B)*2/65536,0,2,λ,",
        "Lambda B2S4 – poměr (proud),LamC8,013B,((A*256)+B)*2/65536,0,2,λ,",
        "Teplota katalyzátoru B1S1,Cat11,013C,((A*256)+B)/10-40,-40,6513,°C,",
        "Teplota katalyzátoru B2S1,Cat21,013D,((A*256)+B)/10-40,-40,6513,°C,",
        "Teplota katalyzátoru B1S2,Cat12,013E,((A*256)+B)/10-40,-40,6513,°C,",
        "Teplota katalyzátoru B2S2,Cat22,013F,((A*256)+B)/10-40,-40,6513,°C,",
        "Napětí řídicí jednotky,Volt,0142,((A*256)+B)/1000,0,65.5,V,",
        "Absolutní zátěž,AbsLoad,0143,((A*256)+B)*100/255,0,25700,%,",
        "Požadovaná lambda,LamCmd,0144,((A*256)+B)*2/65536,0,2,λ,",
        "Relativní poloha klapky,RelThr,0145,A*100/255,0,100,%,",
        "Venkovní teplota,Ambient,0146,A-40,-40,215,°C,",
        "Absolutní poloha klapky B,ThrB,0147,A*100/255,0,100,%,",
        "Absolutní poloha klapky C,ThrC,0148,A*100/255,0,100,%,",
        "Pedál plynu D,PedD,0149,A*100/255,0,100,%,",
        "Pedál plynu E,PedE,014A,A*100/255,0,100,%,",
        "Pedál plynu F,PedF,014B,A*100/255,0,100,%,",
        "Požadovaná poloha klapky,ThrCmd,014C,A*100/255,0,100,%,",
        "Doba se svítící kontrolkou,TimeMIL,014D,(A*256)+B,0,65535,min,",
        "Doba od smazání závad,TimeClr,014E,(A*256)+B,0,65535,min,",
        "Max. průtok vzduchu (rozsah MAF),MAFMax,0150,A*10,0,2550,g/s,",
        "Druh paliva (ECU),FuelType,0151,A,0,255,,",
        "Podíl etanolu,Ethanol,0152,A*100/255,0,100,%,",
        "Absolutní tlak par EVAP,EvapAbs,0153,((A*256)+B)/200,0,327,kPa,",
        "Tlak par EVAP (rozšířený),EvapP2,0154,(Signed(A)*256)+B,-32768,32767,Pa,",
        "Krátkodobá korekce sekundární sondy B1,STSO1,0155,(A-128)*100/128,-100,99,%,",
        "Dlouhodobá korekce sekundární sondy B1,LTSO1,0156,(A-128)*100/128,-100,99,%,",
        "Krátkodobá korekce sekundární sondy B2,STSO2,0157,(A-128)*100/128,-100,99,%,",
        "Dlouhodobá korekce sekundární sondy B2,LTSO2,0158,(A-128)*100/128,-100,99,%,",
        "Tlak v railu (absolutní),RailAbs,0159,((A*256)+B)*10,0,655350,kPa,",
        "Relativní poloha pedálu,RelPed,015A,A*100/255,0,100,%,",
        "Zbývající kapacita hybridní baterie,HybBat,015B,A*100/255,0,100,%,",
        "Teplota oleje,Oil,015C,A-40,-40,210,°C,",
        "Časování vstřiku,InjTiming,015D,((A*256)+B)/128-210,-210,302,°,",
        "Průtok paliva,FuelRate,015E,((A*256)+B)/20,0,3277,l/h,",
        "Emisní požadavky vozidla,EmisReq,015F,A,0,255,,",
        "Požadovaný točivý moment,TqDem,0161,A-125,-125,130,%,",
        "Skutečný točivý moment,TqAct,0162,A-125,-125,130,%,",
        "Referenční točivý moment motoru,TqRef,0163,(A*256)+B,0,65535,Nm,",
        "Teplota chladicí kapaliny (snímač A),Cool2,0167,B-40,-40,215,°C,",
        "Teplota nasávaného vzduchu (snímač A),IAT2,0168,B-40,-40,215,°C,",
        "Tlak před turbem,TurbIn,016F,B,0,255,kPa,",
        "Plnicí tlak požadovaný A,BoostCmd,0170,((B*256)+C)/32,0,2048,kPa,",
        "Turbo s proměnnou geometrií – požadováno,VGTCmd,0171,B*100/255,0,100,%,",
        "Wastegate – požadováno,WGCmd,0172,B*100/255,0,100,%,",
        "Tlak výfuku,ExhP,0173,((B*256)+C)/100,0,655,kPa,",
        "Otáčky turba,TurboRPM,0174,((B*256)+C)*10,0,655350,ot/min,",
        "Teplota před kompresorem,TurbT1,0175,B-40,-40,215,°C,",
        "Teplota před turbínou,TurbT2,0176,((B*256)+C)/10-40,-40,6513,°C,",
        "Teplota za mezichladičem,CACT,0177,B-40,-40,215,°C,",
        "Teplota výfuku banka 1 (EGT 1),EGT11,0178,((B*256)+C)/10-40,-40,6513,°C,",
        "Teplota výfuku banka 2 (EGT 1),EGT21,0179,((B*256)+C)/10-40,-40,6513,°C,",
        "Filtr pevných částic B1 – rozdíl tlaků,DPFdP,017A,((Signed(B)*256)+C)/100,-327,327,kPa,",
        "Filtr pevných částic B2 – rozdíl tlaků,DPFdP2,017B,((Signed(B)*256)+C)/100,-327,327,kPa,",
        "Filtr pevných částic – teplota vstupu,DPFT,017C,((B*256)+C)/10-40,-40,6513,°C,",
        "Doba chodu motoru (celkem),RunTot,017F,(B*16777216)+(C*65536)+(D*256)+E,0,4294967295,s,",
        "Koncentrace NOx (snímač 1),NOx1,0183,(B*256)+C,0,65535,ppm,",
        "Teplota povrchu sacího potrubí,ManT,0184,A-40,-40,215,°C,",
        "Absolutní tlak v sání,MAPAbs,0187,((B*256)+C)/32,0,2048,kPa,",
        "Poloha klapky G,ThrG,018D,A*100/255,0,100,%,",
        "Třecí moment motoru,TqFric,018E,A-125,-125,130,%,",
        "Průtok paliva (hmotnostní),FuelMass,019D,((A*256)+B)/50,0,1310,g/s,",
        "Průtok výfukových plynů,ExhFlow,019E,((A*256)+B)/5,0,13107,kg/h,",
        "Vstřik na válec a zdvih,CylFuel,01A2,((A*256)+B)/32,0,2048,mg,",
        "Převodový poměr (skutečný),GearRatio,01A4,((C*256)+D)/1000,0,65.5,,",
        "Počítadlo km (ECU),Odo,01A6,((A*16777216)+(B*65536)+(C*256)+D)/10,0,429496729,km,",
        "Díl výrobce (UDS),SparePart,22F187,TEXT,,,,",
        "Číslo softwaru výrobce (UDS),SWNum,22F188,TEXT,,,,",
        "Verze softwaru výrobce (UDS),SWVer,22F189,TEXT,,,,",
        "Dodavatel jednotky (UDS),Supplier,22F18A,TEXT,,,,",
        "Datum výroby jednotky (UDS),ECUDate,22F18B,HEX,,,,",
        "Sériové číslo jednotky (UDS),ECUSerial,22F18C,TEXT,,,,",
        "VIN (UDS),VIN,22F190,TEXT,,,,",
        "Číslo hardwaru výrobce (UDS),HWNum,22F191,TEXT,,,,",
        "Hardware dodavatele (UDS),SupHW,22F192,TEXT,,,,",
        "Verze hardwaru dodavatele (UDS),SupHWVer,22F193,TEXT,,,,",
        "Software dodavatele (UDS),SupSW,22F194,TEXT,,,,",
        "Verze softwaru dodavatele (UDS),SupSWVer,22F195,TEXT,,,,",
        "Název systému / typ motoru (UDS),System,22F197,TEXT,,,,",
        "Datový soubor ODX (UDS),ODX,22F19E,TEXT,,,,"
    };

    /**
     * Holds the parsed dictionary once get() has succeeded; it is read and written only inside the
     * synchronized get(), so the class lock guards it and all threads see one instance. In the
     * source table, Mode 01 requests are four hex digits: mode 01 plus one PID byte. UDS requests
     * are six digits: service 22 plus a two-byte identifier. UDS rows use TEXT or HEX instead of a
     * formula and leave limits and units blank. Rows wrapping a byte in Signed(...) are the ones
     * with negative minimums, such as EvapP2 at -32768 to 32767.
     */
    private static PidDictionary cached;

    /** Vestavěný základní slovník (načítá se jednou). */
    public static synchronized PidDictionary get() {
        // Only the first successful call parses; if parse throws, cached stays null and the next
        // call tries again. Worked formulas from the table: RPM bytes A=26, B=248 give
        // ((26*256)+248)/4 = 6904/4 = 1726. Coolant A=90 gives 90-40 = 50 °C. Fuel trim A=128
        // gives (128-128)*100/128 = 0 %, A=0 gives -100 and A=255 gives about 99.2, matching the
        // -100 and 99 limits on those rows.
        if (cached == null) {
            // Joining with newlines turns the array into one CSV text whose first line is the
            // column header, so the header row is part of what the parser receives; the first
            // argument is the name given to this dictionary. Some formulas read bytes beyond A
            // first: PIDs 0167 through 017F, 0183 and 0187 start at B, and 01A4 uses C and D. When
            // editing a row, keep the letters aligned with where the value sits in the reply.
            cached = PidDictionary.parse("univerzální slovník", String.join("\n", LINES));
        }
        // Returns the same object on every call, so callers share one dictionary instead of each
        // parsing the table again.
        return cached;
    }
}
