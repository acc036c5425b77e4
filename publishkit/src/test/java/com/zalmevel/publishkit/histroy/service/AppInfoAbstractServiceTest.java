/*
 * Checks how doFreshAppId and doCheckFreshAppId turn the outcome of the freshAppId and
 * checkFreshAppId hooks into an end status and message.
 */
package com.zalmevel.publishkit.histroy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalmevel.publishkit.entity.AppFreshDetail;
import com.zalmevel.publishkit.entity.AppFreshRecord;
import com.zalmevel.publishkit.entity.ExeStatus;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class AppInfoAbstractServiceTest {

    /**
     * With a null failure, both hooks return their input and the check hook adds one detail.
     * Otherwise, both throw the given exception.
     */
    private static AppInfoAbstractService service(RuntimeException failure) {
        return new AppInfoAbstractService() {
            @Override
            public AppFreshRecord freshAppId(AppFreshRecord dto) {
                if (failure != null) {
                    throw failure;
                }
                return dto;
            }

            @Override
            public AppFreshRecord checkFreshAppId(AppFreshRecord dto) {
                if (failure != null) {
                    throw failure;
                }
                dto.setFreshCheckDetailList(Collections.singletonList(new AppFreshDetail()));
                return dto;
            }
        };
    }

    @Test
    void runsEndInSuccessOrCheckNotPass() {
        // A hook that returns normally ends the fresh run in success.
        assertEquals(ExeStatus.success, service(null).doFreshAppId(new AppFreshRecord()).getExeStatus());
        // The single detail added by the check hook is enough for checkNotPass.
        assertEquals(ExeStatus.checkNotPass, service(null).doCheckFreshAppId(new AppFreshRecord()).getExeStatus());
    }

    @Test
    void failuresEndInFailedWithTheirMessage() {
        AppInfoAbstractService failing = service(new IllegalStateException("table locked"));
        // Both wrappers catch the hook's exception instead of rethrowing it, and they copy its
        // message into exeMsg.
        for (AppFreshRecord record : new AppFreshRecord[]{failing.doFreshAppId(new AppFreshRecord()), failing.doCheckFreshAppId(new AppFreshRecord())}) {
            assertEquals(ExeStatus.failed, record.getExeStatus());
            assertEquals("table locked", record.getExeMsg());
        }
    }
}
