package com.draletec.sdk.services
