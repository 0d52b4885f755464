package com.zalvovan.auth

/**
 * [Auth.fetchLinkedStateWithCredential] 로 확인한 연동상태. Unity 에는 ordinal 로 전달되므로 순서를 유지.
 */
enum class LinkedState {
    NONE,
    LINK_CURRENT_PLAYER,
    PRESERVE_CURRENT_PLAYER,
    LOAD_EXIST_PLAYER,
    LOAD_NEW_PLAYER
}
