package bralabex.bpm;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ImportResource;

import bralabex.sysmgt.domain.User;
import example.LeaveRequest;

/**
 * The tests' Spring Boot application: the example's entities and workflow, and the tests' Test.wf.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EntityScan(basePackageClasses = { LeaveRequest.class, User.class })
@ImportResource({ "classpath:leave-workflow.xml", "classpath:test-workflows.xml" })
public class TestApplication {
}
