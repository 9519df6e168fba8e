/*
 * Integer codes for the tournament screens, kept as constants with one small data holder. View
 * kinds take 0 to 7, message ids 1000 to 1019, and subtypes 100 to 404, so the three groups never
 * share a value. In the code shown, the register view sends Msg_Tournaments_RegisterPlayer with a
 * JSON string. The back buttons send Msg_Tournaments_TournamentsViewClosed with no payload, and
 * the reset view sends TryAgainEnter and ResetPlayer, also with none.
 */
package com.ixmedex.doodlejumpandroid;

public class TournamentsMessages {

    // views
    public static final int TOURNAMENTS_TYPE_REGISTER_VIEW  =0;
    /**
     * View kinds run from 0 to 7 with no gaps, one per screen the tournaments UI can show.
     */
    public static final int TOURNAMENTS_TYPE_LOADING_VIEW   =1;
    public static final int TOURNAMENTS_TYPE_LIST_VIEW      =2;
    public static final int TOURNAMENTS_TYPE_INFO_VIEW      =3;
    public static final int TOURNAMENTS_TYPE_RANKS_VIEW     =4;
    public static final int TOURNAMENTS_TYPE_PRIZE_VIEW     =5;
    public static final int TOURNAMENTS_TYPE_RESET_VIEW     =6;
    public static final int TOURNAMENTS_TYPE_ERROR_VIEW     =7;

    // messages types
    public static final int Msg_Tournaments_ViewMessage             =1000;
    /**
     * Message ids are consecutive from 1000. A new message needs a value above 1019 so it doesn't
     * collide with an existing id.
     */
    public static final int Msg_Tournaments_SetPlayerName           =1001;
    public static final int Msg_Tournaments_RegisterPlayer          =1002;
    public static final int Msg_Tournaments_TournamentsViewClosed   =1003;
    public static final int Msg_Tournaments_LoadRanks               =1004;
    public static final int Msg_Tournaments_EnterTournament         =1005;
    public static final int Msg_Tournaments_StartMatch              =1006;
    public static final int Msg_Tournaments_ExitMenu                =1007;
    public static final int Msg_Tournaments_ReEnterTournament       =1008;
    public static final int Msg_Tournaments_ReStartMatch            =1009;
    public static final int Msg_Tournaments_ChangePlayerName        =1010;
    public static final int Msg_Tournaments_RemoveView              =1011;
    public static final int Msg_Tournaments_LoadAwardsInfo          =1012;
    public static final int Msg_Tournaments_ClaimPrize              =1013;
    public static final int Msg_Tournaments_SetCheckPoint           =1014;
    public static final int Msg_Tournaments_TryAgainEnter           =1015;
    public static final int Msg_Tournaments_ResetPlayer             =1016;
    public static final int Msg_Tournaments_CancelRequests          =1017;
    public static final int Msg_Tournaments_MakeBackup              =1018;
    public static final int Msg_Tournaments_GetBackup               =1019;


    // message subtypes
    public static final int TOURNAMENTS_SUBTYPE_REGISTER_LOADVIEW      =100;
    /**
     * Subtypes are grouped by hundreds after the view they go with: 100s for the loading view,
     * 200s for ranks, 300s for the list and 400s for the prize view.
     */
    public static final int TOURNAMENTS_SUBTYPE_AUTH_LOADVIEW           =101;
    public static final int TOURNAMENTS_SUBTYPE_TOURNAMENTS_LOADVIEW    =102;
    public static final int TOURNAMENTS_SUBTYPE_SENDUNSENT_LOADVIEW     =103;
    public static final int TOURNAMENTS_SUBTYPE_ENTERTOURNAMENT_LOADVIEW=104;
    public static final int TOURNAMENTS_SUBTYPE_ENTERFINISH_LOADVIEW    =105;
    public static final int TOURNAMENTS_SUBTYPE_AWARDSINFO_LOADVIEW     =106;

    /**
     * The ranks group covers 200 to 208, from loaded data to re-entering.
     */
    public static final int TOURNAMENTS_SUBTYPE_LOADED_RANKSVIEW        =200;
    public static final int TOURNAMENTS_SUBTYPE_LOADING_RANKSVIEW       =201;
    public static final int TOURNAMENTS_SUBTYPE_SENDINGSCORE_RANKSVIEW  =202;
    public static final int TOURNAMENTS_SUBTYPE_UPDATINGNAME_RANKSVIEW  =203;
    public static final int TOURNAMENTS_SUBTYPE_NODATA_RANKSVIEW        =204;
    public static final int TOURNAMENTS_SUBTYPE_CHANGENAME_RANKSVIEW    =205;
    public static final int TOURNAMENTS_SUBTYPE_HIDEFADE_RANKSVIEW      =206;
    public static final int TOURNAMENTS_SUBTYPE_SHOWSLIDE_RANKSVIEW     =207;
    public static final int TOURNAMENTS_SUBTYPE_REENTER_RANKSVIEW       =208;

    /**
     * The list group covers 300 to 303, for active and completed lists and their added variants.
     */
    public static final int TOURNAMENTS_SUBTYPE_ACTIVE_LISTVIEW     =300;
    public static final int TOURNAMENTS_SUBTYPE_COMPLETED_LISTVIEW  =301;
    public static final int TOURNAMENTS_SUBTYPE_ACTIVEADD_LISTVIEW  =302;
    public static final int TOURNAMENTS_SUBTYPE_COMPLETEDADD_LISTVIEW=303;

    /**
     * The prize group covers 400 to 404, from no awards through to a claim error.
     */
    public static final int TOURNAMENTS_SUBTYPE_NOAWARDS_PRIZEVIEW  =400;
    public static final int TOURNAMENTS_SUBTYPE_AWARDED_PRIZEVIEW   =401;
    public static final int TOURNAMENTS_SUBTYPE_CLAIMFINISHED_PRIZEVIEW=402;
    public static final int TOURNAMENTS_SUBTYPE_CLAIMED_PRIZEVIEW   =403;
    public static final int TOURNAMENTS_SUBTYPE_CLAIMERROR_PRIZEVIEW=404;

    /**
     * Carries one view message as a kind, a subtype from the groups above and an optional text
     * payload.
     */
    public static class MsgTournamentsViewMessageData
    {
        public int type = 0;
        public int subtype = 0;
        /**
         * Stays null when the message has no payload, so a reader must check for null before use.
         */
        public String data = null;
    }
}
