/*
 * Starts the web application inside the JVM on Spring's servlet mocks, then sends GET and POST
 * requests through the DispatcherServlet. Each test checks the view the request was forwarded or
 * redirected to, the form's binding errors, or the pets the register page lists. The root context
 * and the servlet are built once and shared by every test, so any rows one test writes stay for
 * the others. Each test works with a pet name that no other test uses.
 */
package com.evlalor.petfriend.presentation.web;

import static org.junit.Assert.*;

import com.evlalor.petfriend.business.PetFriend;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.validation.BindingResult;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/** Drives the application as web.xml joins it: the root context of ContextLoaderListener and the "petfriend" DispatcherServlet. */
public class PetFriendWebTest {

	private static final String FORM_JSP = "/WEB-INF/jsp/petfriendForm.jsp";
	private static WebApplicationContext root;
	private static DispatcherServlet servlet;

	private MockHttpServletResponse response;

	@BeforeClass
	public static void startApplication() throws Exception {
		// The webapp path is relative to the working directory, so the run must start in the
		// directory that holds 001_petfriend. The FileSystemResourceLoader makes WEB-INF resources
		// resolve from disk.
		MockServletContext context = new MockServletContext("001_petfriend/src/main/webapp", new FileSystemResourceLoader());
		// ContextLoader stores the root context as a servlet-context attribute, which is how the
		// DispatcherServlet below finds its parent context.
		root = new ContextLoader().initWebApplicationContext(context);
		servlet = new DispatcherServlet();
		// By Spring's naming convention, the servlet name "petfriend" decides which servlet
		// context file DispatcherServlet loads.
		servlet.init(new MockServletConfig(context, "petfriend"));
	}

	/**
	 * Parameters come as name, value pairs. An odd count fails with ArrayIndexOutOfBoundsException
	 * when params[i + 1] is read.
	 */
	private MockHttpServletRequest call(String method, String uri, MockHttpSession session, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
		// The servlet path is set to the whole URI, so handler mapping matches on it with no
		// context path.
		request.setServletPath(uri);
		if (session != null) {
			request.setSession(session);
		}
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		// Each call replaces the shared response, so assertions on response always see the most
		// recent request, which may be the one made inside ownerOf.
		response = new MockHttpServletResponse();
		servlet.service(request, response);
		return request;
	}

	/** Opens the register page, as a browser does before it posts the form. */
	private MockHttpSession openForm() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// This GET is what lets a following POST in the same session count as a valid submit;
		// without it the controller reports "Invalid submit".
		call("GET", "/petfriend.htm", session);
		return session;
	}

	private BindingResult post(String... params) throws Exception {
		MockHttpServletRequest request = call("POST", "/petfriend.htm", openForm(), params);
		// When the controller redirects, no binding result is exposed and this returns null; the
		// tests read null as a successful save or delete.
		return (BindingResult) request.getAttribute(BindingResult.MODEL_KEY_PREFIX + "petFriend");
	}

	private String ownerOf(String pet) throws Exception {
		// The list has no type parameters; each element is cast to PetFriend below.
		List petfriends = (List) call("GET", "/petfriend.htm", null).getAttribute("petfriends");
		for (Object o : petfriends) {
			PetFriend petFriend = (PetFriend) o;
			if (pet.equals(petFriend.getPetName())) {
				return petFriend.getOwnerName();
			}
		}
		// Null means no listed pet has that name.
		return null;
	}

	@Test
	public void welcomePageIsShown() throws Exception {
		call("GET", "/welcome.htm", null);
		assertEquals("/WEB-INF/jsp/welcome.jsp", response.getForwardedUrl());
	}

	@Test
	public void registerPageListsEveryPetWithItsOwner() throws Exception {
		// The row goes straight into the root context's dataSource, bypassing the controller, so
		// the page must read it back from the database.
		new JdbcTemplate((DataSource) root.getBean("dataSource")).update("insert into PETFRIEND(PET, OWNER) values('Tama', 'Hanako')");
		assertEquals("Hanako", ownerOf("Tama"));
		// This response comes from the GET that ownerOf made.
		assertEquals(FORM_JSP, response.getForwardedUrl());
	}

	@Test
	public void addSavesAndRedirectsThenRefusesTheSamePet() throws Exception {
		// The redirect target is relative, "petfriend.htm", not a JSP path.
		assertNull(post("petName", "Pochi", "ownerName", "Taro"));
		assertEquals("petfriend.htm", response.getRedirectedUrl());
		assertEquals("Taro", ownerOf("Pochi"));

		// A second save of the same pet name is refused with a global error, and the first owner,
		// Taro, is kept.
		BindingResult errors = post("petName", "Pochi", "ownerName", "Jiro");
		assertEquals(FORM_JSP, response.getForwardedUrl());
		assertEquals("既に登録済みです。", errors.getGlobalError().getDefaultMessage());
		assertEquals("Taro", ownerOf("Pochi"));
	}

	@Test
	public void deleteRemovesThePetThenReportsItMissing() throws Exception {
		post("petName", "Kuro", "ownerName", "Ichiro");
		// Adding a "delete" parameter turns the same POST into a removal.
		assertNull(post("petName", "Kuro", "ownerName", "Ichiro", "delete", "x"));
		assertEquals("petfriend.htm", response.getRedirectedUrl());
		assertNull(ownerOf("Kuro"));

		// The pet is already gone, so this second delete comes back to the form with a global
		// error.
		BindingResult errors = post("petName", "Kuro", "ownerName", "Ichiro", "delete", "x");
		assertEquals(FORM_JSP, response.getForwardedUrl());
		assertEquals("削除すべきデータが登録されていません", errors.getGlobalError().getDefaultMessage());
	}

	@Test
	public void emptyNamesAreRequired() throws Exception {
		BindingResult errors = post("petName", "", "ownerName", "");
		assertEquals(FORM_JSP, response.getForwardedUrl());
		assertEquals("必須", errors.getFieldError("petName").getDefaultMessage());
		assertEquals("必須", errors.getFieldError("ownerName").getDefaultMessage());

		// Only the empty field is reported, and nothing is saved for Shiro.
		errors = post("petName", "Shiro", "ownerName", "");
		assertNull(errors.getFieldError("petName"));
		assertNotNull(errors.getFieldError("ownerName"));
		assertNull(ownerOf("Shiro"));
	}

	@Test
	public void postWithoutSessionFormIsAnInvalidSubmit() throws Exception {
		// With no session, no form object exists from an earlier GET.
		MockHttpServletRequest request = call("POST", "/petfriend.htm", null, "petName", "Mike", "ownerName", "Saburo");
		BindingResult errors = (BindingResult) request.getAttribute(BindingResult.MODEL_KEY_PREFIX + "petFriend");
		assertEquals("Invalid submit", errors.getGlobalError().getDefaultMessage());
		assertEquals(FORM_JSP, response.getForwardedUrl());
		assertNull(ownerOf("Mike"));
	}

	@Test
	public void everyServiceCallIsLogged() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured here and restored in finally, so a failing request still leaves
		// stdout as it was.
		System.setOut(new PrintStream(printed, true));
		try {
			call("GET", "/petfriend.htm", null);
		} finally {
			System.setOut(out);
		}
		// The expected text keeps the method name exactly as the advice prints it.
		assertTrue(printed.toString().contains(
				"LogBeforeAdvice[Class[com.evlalor.petfriend.business.DAOPetFriendService].[findPetFreinds] call]"));
	}
}
