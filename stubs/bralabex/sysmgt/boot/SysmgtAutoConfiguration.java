package bralabex.sysmgt.boot;

import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import bralabex.data.UserFetcher;
import bralabex.data.jpa.CommonDao;
import bralabex.sysmgt.auth.UserPrincipal;
import bralabex.sysmgt.domain.User;

/**
 * Stand-in for the framework module bralabex.sysmgt: its default beans for Spring Boot, with User's
 * package added to JPA entity scanning.
 */
@AutoConfigurationPackage(basePackageClasses = User.class)
@Configuration
public class SysmgtAutoConfiguration {

    @Bean
    public CommonDao readWriteDao() {
        return new CommonDao();
    }

    @Bean
    public CommonDao readOnlyDao() {
        return new CommonDao();
    }

    @Bean
    public UserFetcher<User> userFetcher() {
        return UserPrincipal::getCurrentUser;
    }
}
