package com.zalvovan.uiview.contents

/**
 * location 으로 구분되는 콘텐츠의 기반 클래스입니다.
 */
abstract class LocationContents(val location: Int) : Contents()
