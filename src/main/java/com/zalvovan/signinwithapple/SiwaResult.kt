package com.zalvovan.signinwithapple

/**
 * All detail codes are negative. Codes for one operation share their leading digits, e.g. -9001xxx
 * for authenticate.
 */
object SiwaResult {

    const val DETAIL_CODE_SET_CHANNEL_JSON_PARSING_FAIL = -9006001

    /**
     * Sign-out has its own code group, -9004xxx.
     */
    const val DETAIL_CODE_SIGNOUT_NOT_SUPPORTED = -9004001

    /**
     * sign in with apple 미지원 ERROR_CODE 정의.
     */
    const val DETAIL_CODE_AUTHENTICATE_NOT_SUPPORTED = -9001001

    /**
     * sign in with apple 유저가 인증을 마치지 않고 취소하였을 경우 에러코드
     */
    const val DETAIL_CODE_AUTHENTICATE_USER_CANCELED = -9001002

    /**
     * sign in with apple 인증 데이터가 비어있음.
     */
    const val DETAIL_CODE_AUTHENTICATE_DATA_IS_EMPTY = -9001003

    /**
     * sign in with apple 인증 resultCode 오류.
     */
    const val DETAIL_CODE_AUTHENTICATE_RESULT_ERROR = -9001004

    /**
     * sign in with apple 인증 response 오류.
     */
    const val DETAIL_CODE_AUTHENTICATE_RESPONSE_IS_WRONG = -9001005

    /**
     * sign in with apple 인증 URL이 비어있음.
     */
    const val DETAIL_CODE_AUTHENTICATE_URL_IS_EMPTY = -9001006

}
